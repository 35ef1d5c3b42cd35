package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.transfer.AppActionTask;

import com.jalletor.app.MainActivity;

/**
 * Receives the status of an XAPK install session (kind 2). A pending user action opens the
 * system's confirmation screen; success or failure ends the session's registration, and a
 * failure is reported through AppActionTask as onXapkInstallResult.
 */
public final class InstallReceiver extends BroadcastReceiver {

    public final MainActivity activity;
    public final int kind;

    public InstallReceiver(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent) {
        MainActivity activity = this.activity;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(confirmIntent);
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            activity.unregisterReceiver(this);
        } else {
            activity.unregisterReceiver(this);
            activity.mainHandler.post(new AppActionTask(activity, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), 2));
        }
    }
}
