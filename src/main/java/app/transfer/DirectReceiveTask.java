package app.transfer;

import com.jalletor.app.MainActivity;

import golib.Golib;

import app.channel.ResultCallback;

/**
 * Receives the files shared under code into saveDir, directly from directAddr. It reports success
 * or failure as type 3 on the main handler and always releases the multicast lock afterwards.
 */
public final class DirectReceiveTask implements Runnable {
    public final String code;
    public final String saveDir;
    public final String directAddr;
    public final MainActivity activity;
    public final ResultCallback callback;

    public DirectReceiveTask(String code, String saveDir, String directAddr, MainActivity activity, ResultCallback callback) {
        this.code = code;
        this.saveDir = saveDir;
        this.directAddr = directAddr;
        this.activity = activity;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String code = this.code;
        String saveDir = this.saveDir;
        String directAddr = this.directAddr;
        MainActivity activity = this.activity;
        ResultCallback callback = this.callback;
        try {
            Golib.receiveDirect(code, saveDir, directAddr);
            activity.mainHandler.post(new ResultPoster(callback, 3));
        } catch (Exception error) {
            activity.mainHandler.post(new ErrorPoster(callback, error, 3));
        } finally {
            activity.releaseMulticastLock();
        }
    }
}
