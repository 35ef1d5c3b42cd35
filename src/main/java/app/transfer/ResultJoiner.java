/*
 * Runnable that builds one newline-separated string from five values and passes it to
 * ResultCallback.success. The constructor used sets the type. Type 0 takes five Ref.ObjectRef
 * holders, while type 1 takes one holder and four strings. The holder elements are read only when
 * run executes.
 */
package app.transfer;

import app.channel.ResultCallback;

import kotlin.jvm.internal.Ref;

import java.io.Serializable;

/** Joins five values into a newline-separated string and delivers it to the callback. */
public final class ResultJoiner implements Runnable {

	public final int type;
	public final ResultCallback callback;
	public final Ref.ObjectRef first;
	public final Serializable second;
	public final Serializable third;
	public final Serializable fourth;
	public final Serializable fifth;

	/**
	 * The holders themselves are stored, not their contents, so run reports whatever the elements
	 * hold at that moment.
	 */
	public ResultJoiner(ResultCallback callback, Ref.ObjectRef first, Ref.ObjectRef second, Ref.ObjectRef third, Ref.ObjectRef fourth, Ref.ObjectRef fifth) {
		this.type = 0;
		this.callback = callback;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

	/**
	 * The first two arguments are stored crosswise: the string goes into the second field and the
	 * holder into the first. Run reverses this by emitting second before first.element.
	 */
	public ResultJoiner(ResultCallback callback, String first, Ref.ObjectRef second, String third, String fourth, String fifth) {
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
		final Ref.ObjectRef first = this.first;
		switch (this.type) {
			// For type 1 the output keeps the constructor's argument order. For example, ("a", a
			// holder of "b", "c", "d", "e") gives "a\nb\nc\nd\ne".
			default: callback.success((String) second + "\n" + first.element + "\n" + (String) third + "\n" + (String) fourth + "\n" + (String) fifth); break;
			case 0: {
				// A null element appears as the text null, because string concatenation renders it
				// that way.
				callback.success(first.element + "\n" + ((Ref.ObjectRef) second).element + "\n" + ((Ref.ObjectRef) third).element + "\n" + ((Ref.ObjectRef) fourth).element + "\n" + ((Ref.ObjectRef) fifth).element);
			}
		}
    }
}
