/*
 * TimerTask that, on each run, asks Golib.pollWebAction for at most one pending action encoded as
 * JSON. For the three recognised action names, it posts an AppActionTask carrying the package
 * string to the activity's mainHandler. Unknown actions are ignored, and any exception is logged,
 * so one bad response does not stop later runs.
 */
package app.transfer;

import android.util.Log;

import com.jalletor.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import golib.Golib;

import java.util.TimerTask;

import org.json.JSONObject;

/** Polls Golib.pollWebAction() for actions queued by the web UI
     (install_apk / install_xapk / uninstall) and posts them to the activity.
     Cancels itself if golib lacks the method. */
public final class WebActionPoller extends TimerTask {

    public final MainActivity activity;

    public WebActionPoller(MainActivity activity) {
		super();
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            String response = Golib.pollWebAction();
            // A null or empty response returns before any logging or JSON parsing, so an idle poll
            // leaves no trace in the log.
            if (response == null || response.length() == 0) return;
            Log.d("JalleTor", "[WebAction] received: " + response);
            JSONObject json = new JSONObject(response);
            String action;
            if((action=json.optString("action"))==null) return;
            String msg = "";
            // Only exact, case-sensitive names match. Anything else, including a missing action
            // (optString gives an empty string), falls through without posting.
            switch(action) {
				case "install_apk":
					msg = json.optString("package");
	            	Log.d("JalleTor", "[WebAction] install_apk: " + msg);
	                Intrinsics.checkNotNull(msg);
	                // An empty package name is logged but never posted. The same guard applies in
	                // the other two branches.
	                if (msg.length() > 0) {
	                    // Tag 7 is used for install_apk, 8 for install_xapk and 6 for uninstall,
	                    // each with the package string as payload.
	                    activity.mainHandler.post(new AppActionTask(activity, msg, 7)); // apkInstall
	                }
				break;
				case "install_xapk":
					msg = json.optString("package");
	            	Log.d("JalleTor", "[WebAction] install_xapk: " + msg);
	                Intrinsics.checkNotNull(msg);
	                if (msg.length() > 0) {
	                    activity.mainHandler.post(new AppActionTask(activity, msg, 8)); // xapkInstall
	                }
				break;
				case "uninstall":
					msg = json.optString("package");
	            	Log.d("JalleTor", "[WebAction] uninstall: " + msg);
	                Intrinsics.checkNotNull(msg);
	                if(msg.length() > 0) {
	                    activity.mainHandler.post(new AppActionTask(activity, msg, 6)); // uninstall
	                }
			}
			
        } catch (Exception | NoSuchMethodError e) {
            Log.e("JalleTor", "[WebAction] error: " + e.getMessage());
            Throwable cause = e.getCause();
            // The cause is checked as well, so a NoSuchMethodError wrapped inside another
            // exception also stops the task. cancel() ends only this task's future runs; every
            // other failure leaves polling active.
            if(e instanceof NoSuchMethodError || cause instanceof NoSuchMethodError) {
                Log.w("JalleTor", "[WebAction] stopping poller - rebuild golib with android-run.bat");
                cancel();
            }
        }
    }
}
