package reporting;

import app.channel.ResultCallback;

/** Reports a failed media query to the callback, with the requested type as details. */
public final class NamedErrorTask implements Runnable {

    public final ResultCallback callback;
    public final String type;
    public final Exception error;
    public final int kind;

    public NamedErrorTask(ResultCallback callback, String type, Exception error, int kind) {
        this.callback = callback;
        this.type = type;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        callback.error("QUERY_MEDIA_ERROR", error.getMessage(), type);
    }
}
