/*
 * Starts the web server on a background run, then on success posts a WebActionTask in its default
 * mode, which answers the callback and starts the 500 ms poller; on failure it posts an
 * ErrorPoster carrying the exception. The poller therefore starts only after the server call
 * returns without throwing.
 */
package app.transfer;

import com.jalletor.app.MainActivity;

import app.channel.ResultCallback;

import golib.Golib;

/**
 * Starts the web server and reports the outcome back through activity.mainHandler.
 */
public final class WebServerStarter implements Runnable {
    public final ResultCallback callback;
    public final String browseDir;
    public final String uploadDir;
    public final MainActivity activity;
    public final int port;

    public WebServerStarter(int port, ResultCallback callback, MainActivity activity, String uploadDir, String browseDir) {
        this.port = port;
        this.uploadDir = uploadDir;
        this.browseDir = browseDir;
        this.activity = activity;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int port = this.port;
        String uploadDir = this.uploadDir;
        String browseDir = this.browseDir;
        MainActivity activity = this.activity;
        ResultCallback callback = this.callback;
        // The int port is widened to long for startWebServer; for example 8080 is passed as 8080L.
        long serverPort = port;
        try {
            Golib.startWebServer(serverPort, uploadDir, browseDir);
            activity.mainHandler.post(new WebActionTask(callback, activity));
        } catch (Exception e) {
            activity.mainHandler.post(new ErrorPoster(callback, e, 2));
        }
    }
}
