package app.transfer;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import android.view.View;

/** Helpers for the transfer notification channel and view autofill setup. */
public abstract class NotificationHelper {
	public static void doNothing() {}
	/** Marks the given view as important for autofill. */
    public static void enableAutofill(View view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }
	/** Creates the low-importance notification channel used for transfers. */
	public static NotificationChannel createTransferChannel() {
        return new NotificationChannel("transfer_channel", "文件传输", NotificationManager.IMPORTANCE_LOW);
    }
}
