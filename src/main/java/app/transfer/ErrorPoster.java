/*
 * Runnable that reports a stored exception through ResultCallback.error, choosing the error code
 * string from an integer type given at construction. The exception's message becomes the error
 * message, and the details argument is always null. Posting it to a handler makes the callback run
 * on that handler's thread.
 */
package app.transfer;

import app.channel.ResultCallback;

/** Reports an exception to the callback with an error code chosen by type. */
public final class ErrorPoster implements Runnable {

	public final int type;
	public final ResultCallback callback;
    public final Exception error;

    public ErrorPoster(ResultCallback callback, Exception error, int type) {
        this.type = type;
		this.callback = callback;
        this.error = error;
    }

    @Override
    public void run() {
		final ResultCallback callback = this.callback;
		final Throwable error = this.error;
		// Types 3 and 4 both map to RECEIVE_ERROR, and types 2 and 8 both map to WEB_SERVER_ERROR,
		// so the receiving side cannot tell those callers apart by code.
		switch (this.type) {
			case 0: callback.error("APP_LIST_ERROR", error.getMessage(), null); break;
			case 1: callback.error("SEND_ERROR", error.getMessage(), null); break;
			case 2: callback.error("WEB_SERVER_ERROR", error.getMessage(), null); break;
			case 3: callback.error("RECEIVE_ERROR", error.getMessage(), null); break;
			case 4: callback.error("RECEIVE_ERROR", error.getMessage(), null); break;
			case 5: callback.error("TEST_RELAY_ERROR", error.getMessage(), null); break;
			case 6: callback.error("DISCOVERY_ERROR", error.getMessage(), null); break;
			case 7: callback.error("XAPK_INSTALL_ERROR", error.getMessage(), null); break;
			case 8: callback.error("WEB_SERVER_ERROR", error.getMessage(), null); break;
			case 9: callback.error("RETRY_FAILED", error.getMessage(), null); break;
			case 10: callback.error("INVITE_ERROR", error.getMessage(), null); break;
			// Any type outside 0 to 10, including negative values, falls back to XAPK_ERROR.
			default: callback.error("XAPK_ERROR", error.getMessage(), null);
		}
    }
}
