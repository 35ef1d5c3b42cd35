package app.transfer;

import app.channel.ResultCallback;

import internal.StringRef;

import java.io.Serializable;

/** Joins five values into a newline-separated string and delivers it to the callback. */
public final class ResultJoiner implements Runnable {

	public final int type;
	public final ResultCallback callback;
	public final StringRef first;
	public final Serializable second;
	public final Serializable third;
	public final Serializable fourth;
	public final Serializable fifth;

	public ResultJoiner(ResultCallback callback, StringRef first, StringRef second, StringRef third, StringRef fourth, StringRef fifth) {
		this.type = 0;
		this.callback = callback;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

	public ResultJoiner(ResultCallback callback, String first, StringRef second, String third, String fourth, String fifth) {
		this.type = 1;
		this.callback = callback;
        this.second = first;
        this.first = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public void run() {
		final ResultCallback callback = this.callback;
		final Serializable fifth = this.fifth;
		final Serializable fourth = this.fourth;
		final Serializable third = this.third;
		final Serializable second = this.second;
		final StringRef first = this.first;
		switch (this.type) {
			default: callback.success((String) second + "\n" + first.value + "\n" + (String) third + "\n" + (String) fourth + "\n" + (String) fifth); break;
			case 0: {
				callback.success(first.value + "\n" + ((StringRef) second).value + "\n" + ((StringRef) third).value + "\n" + ((StringRef) fourth).value + "\n" + ((StringRef) fifth).value);
			}
		}
    }
}
