/*
 * When run, it passes the activity as context to TransferForegroundService.updateNotification
 * under the fixed transfer title. Because of this, nothing is posted unless a service instance is
 * currently running. The progress is drawn against a maximum of 100.
 */
package notification;

import com.jalletor.app.MainActivity;
import com.jalletor.app.TransferForegroundService;

/** Updates the transfer notification with the given text and progress. */
public final class ProgressNotifier implements Runnable {

    public final MainActivity activity;
    public final String text;
    public final int progress;

    public ProgressNotifier(MainActivity activity, String text, int progress) {
        this.activity = activity;
        this.text = text;
        this.progress = progress;
    }

    @Override
    public void run() {
        TransferForegroundService.updateNotification(activity, "JalleTor 传输中", text, progress);
    }
}
