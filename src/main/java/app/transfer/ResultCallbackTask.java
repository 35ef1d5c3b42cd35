package app.transfer;

import app.channel.ResultCallback;

/**
 * Posted to the main handler to deliver a string result. Every kind calls success with the
 * message in the same way. Kind 5, for example, carries the XAPK output path.
 */
public final class ResultCallbackTask implements Runnable {
    public final int kind;
    public final ResultCallback callback;
    public final String message;

    public ResultCallbackTask(ResultCallback callback, String message, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.message = message;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String message = this.message;
        ResultCallback resultCallback = this.callback;
        switch (this.kind) {
            case 0:
                resultCallback.success(message);
                return;
            case 1:
                resultCallback.success(message);
                return;
            case 2:
                resultCallback.success(message);
                return;
            case 3:
                resultCallback.success(message);
                return;
            case 4:
                resultCallback.success(message);
                return;
            case 5:
                resultCallback.success(message);
                return;
            default:
                resultCallback.success(message);
                return;
        }
    }
}
