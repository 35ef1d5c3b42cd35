/*
 * Runnable that completes a ResultCallback with a constant chosen by an integer type. Callers can
 * answer with an empty string, zero, true, null or not-implemented without building a value
 * themselves.
 */
package app.transfer;

import app.channel.ResultCallback;

/** Delivers a fixed result to the callback; the type selects which one. */
public final class ResultPoster implements Runnable {

	public final int type;
	public final ResultCallback callback;

    public ResultPoster(ResultCallback callback, int type) {
        this.type = type;
		this.callback = callback;
    }

    @Override
    public void run() {
		final ResultCallback callback = this.callback;
		// Several types share a result: 0, 5, 6, 11, 12, 14 and 15 send an empty string, 1 and 2
		// send 0, and 8 and 9 send true. Types 3, 4, 7, 10, 13, 17, 18 and any unlisted type send
		// null.
		switch (this.type) {
			case 0: callback.success(""); break;
			case 1: callback.success(0); break;
			case 2: callback.success(0); break;
			case 3: callback.success(null); break;
			case 4: callback.success(null); break;
			case 5: callback.success(""); break;
			case 6: callback.success(""); break;
			case 7: callback.success(null); break;
			case 8: callback.success(Boolean.TRUE); break;
			case 9: callback.success(Boolean.TRUE); break;
			case 10: callback.success(null); break;
			case 11: callback.success(""); break;
			case 12: callback.success(""); break;
			case 13: callback.success(null); break;
			case 14: callback.success(""); break;
			case 15: callback.success(""); break;
			// Type 16 is the only case that calls notImplemented instead of success.
			case 16: callback.notImplemented(); break;
			case 17: callback.success(null); break;
			case 18: callback.success(null); break;
			default: callback.success(null);
		}
    }
}
