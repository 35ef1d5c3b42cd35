package tasks;

import channel.EventSink;

import com.jalletor.app.MainActivity;

import java.util.Map;

/** Hands the event data to the activity's event sink; dropped while there is none. */
public final class ErrorEvent implements Runnable {

    public final MainActivity activity;
    public final Map eventData;
    public final String eventType;
    public final int kind;

    public ErrorEvent(MainActivity activity, Map eventData, String eventType, int kind) {
        this.activity = activity;
        this.eventData = eventData;
        this.eventType = eventType;
        this.kind = kind;
    }

    @Override
    public void run() {
        EventSink sink = activity.eventSink;
        if (sink != null) {
            sink.success(eventData);
        }
    }
}
