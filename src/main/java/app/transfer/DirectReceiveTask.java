package app.transfer;

import com.jalletor.app.MainActivity;

import golib.Golib;

import app.channel.ResultCallback;

/**
 * Receives from a given address with a token. It reports success or failure with code 3 on the
 * main handler and always releases the multicast lock afterwards.
 */
public final class DirectReceiveTask implements Runnable {
    public final String address;
    public final String outputDir;
    public final String token;
    public final MainActivity activity;
    public final ResultCallback callback;

    public DirectReceiveTask(String address, String outputDir, String token, MainActivity activity, ResultCallback callback) {
        this.address = address;
        this.outputDir = outputDir;
        this.token = token;
        this.activity = activity;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String address = this.address;
        String outputDir = this.outputDir;
        String token = this.token;
        MainActivity activity = this.activity;
        ResultCallback callback = this.callback;
        try {
            Golib.receiveDirect(address, outputDir, token);
            activity.mainHandler.post(new ResultPoster(callback, 3));
        } catch (Exception error) {
            activity.mainHandler.post(new ErrorPoster(callback, error, 3));
        } finally {
            activity.releaseMulticastLock();
        }
    }
}
