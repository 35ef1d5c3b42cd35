package callbacks;

import app.channel.ResultCallback;

import java.util.List;

import kotlin.jvm.internal.Ref;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the callback with a value taken from the payload, by kind: 5, a JSONArray's JSON text;
 * 6, an IntRef's count; 7, a list's size; 8, a JSONObject's JSON text.
 */
public final class CallbackMessage implements Runnable {

    public final int kind;
    public final ResultCallback callback;
    public final Object value;

    public CallbackMessage(int kind, ResultCallback callback, Object value) {
        this.kind = kind;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public void run() {
        final ResultCallback callback = this.callback;
        final Object value = this.value;
        switch (this.kind) {
            case 5: callback.success(((JSONArray) value).toString()); break;
            case 6: callback.success(((Ref.IntRef) value).element); break;
            case 7: callback.success(((List) value).size()); break;
            default: callback.success(((JSONObject) value).toString());
        }
    }
}
