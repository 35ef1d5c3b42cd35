/*
 * Forwards one string value to the activity according to an integer action code. Codes 0 and 2 and
 * any unlisted code call a method on the activity's MethodBridge; codes 1, 3, 4 and 5 emit a
 * {type, data} map through its EventSink; codes 6 and 7 open the system uninstall or install
 * screen. The bridge and sink are read from the activity only when the task runs, and a null one
 * makes the task do nothing, so those values are dropped rather than queued. Intent failures in
 * codes 6 and 7 are only logged, and nothing is reported back to the caller.
 */
package app.transfer;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.jalletor.app.MainActivity;

import app.bridge.MethodBridge;
import kotlin.collections.MapsKt;
import channel.EventSink;
import kotlin.Pair;

import java.io.File;

/**
 * Each instance carries exactly one action and one value; the same value string is a file path,
 * event payload, error message or package name depending on the action code.
 */
public final class AppActionTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String value;

    /**
     * The constructor takes activity, value, action, which is not the order the fields are
     * declared in, so callers must pass the action code last.
     */
    public AppActionTask(MainActivity activity, String value, int action) {
        this.action = action;
        this.activity = activity;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String str = this.value;
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0: {
                // The bridge is looked up at run time; if the activity has none yet, the open
                // request is silently lost.
                MethodBridge bridge = mainActivity.bridge;
                if (bridge != null) {
                    Pair pair = new Pair("path", str);
                    // The payload map has one key, "path", holding the value unchanged.
                    bridge.invokeMethod("onXapkOpenRequest", MapsKt.mapOf(pair), null);
                }
                break;
            }
            case 1: {
                // Codes 1, 3, 4 and 5 share one payload shape, {"type": ..., "data": value}, and
                // differ only in the type string, so a receiver must switch on "type".
                EventSink eventEmitter = mainActivity.eventSink;
                if (eventEmitter != null) {
                    Pair[] entries = new Pair[2];
                    entries[0] = new Pair("type", "device_found");
                    entries[1] = new Pair("data", str);
                    eventEmitter.success(MapsKt.mapOf(entries));
                }
                break;
            }
            case 2: {
                MethodBridge bridge = mainActivity.bridge;
                if (bridge != null) {
                    Pair[] entries = new Pair[2];
                    // Success is fixed to false here, so this action can only report a failed
                    // install, with the value as the message.
                    entries[0] = new Pair("success", Boolean.FALSE);
                    entries[1] = new Pair("message", str);
                    bridge.invokeMethod("onXapkInstallResult", MapsKt.mapOf(entries), null);
                }
                break;
            }
            case 3: {
                EventSink eventEmitter = mainActivity.eventSink;
                if (eventEmitter != null) {
                    Pair[] entries = new Pair[2];
                    entries[0] = new Pair("type", "progress");
                    entries[1] = new Pair("data", str);
                    eventEmitter.success(MapsKt.mapOf(entries));
                }
                break;
            }
            case 4: {
                EventSink eventEmitter = mainActivity.eventSink;
                if (eventEmitter != null) {
                    Pair[] entries = new Pair[2];
                    entries[0] = new Pair("type", "status");
                    entries[1] = new Pair("data", str);
                    eventEmitter.success(MapsKt.mapOf(entries));
                }
                break;
            }
            case 5: {
                EventSink eventEmitter = mainActivity.eventSink;
                if (eventEmitter != null) {
                    Pair[] entries = new Pair[2];
                    entries[0] = new Pair("type", "log");
                    entries[1] = new Pair("data", str);
                    eventEmitter.success(MapsKt.mapOf(entries));
                }
                break;
            }
            case 6:
                // Ask the system to uninstall the given package
                try {
                    // The value must be a bare package name; for example "com.example.app" becomes
                    // the URI "package:com.example.app".
                    Intent intent = new Intent("android.intent.action.DELETE", Uri.parse("package:".concat(str)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainActivity.startActivity(intent);
                } catch (Exception e) {
                    Log.e("JalleTor", "[UNINSTALL] failed: " + e.getMessage());
                }
                break;
            case 7:
                // Open the APK at the given path with the system installer
                try {
                    File file = new File(str);
                    // The authority is the app's own package name plus ".fileprovider";
                    // getUriForFile throws if no provider with that authority is declared or the
                    // file lies outside its configured paths, and the catch below then only logs
                    // it.
                    Uri uri = FileProvider.getUriForFile(mainActivity, mainActivity.getApplicationInfo().packageName + ".fileprovider", file);
                    Intent intent = new Intent("android.intent.action.VIEW");
                    // This MIME type is what makes the system route the view intent to the package
                    // installer.
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // The installer gets a content URI, so it needs read permission on it.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainActivity.startActivity(intent);
                } catch (Exception e) {
                    Log.e("JalleTor", "[INSTALL] failed: " + e.getMessage());
                }
                break;
            // Any unlisted action code behaves exactly like code 0, sending the value as an open
            // request path.
            default: {
                MethodBridge bridge = mainActivity.bridge;
                if (bridge != null) {
                    Pair pair = new Pair("path", str);
                    bridge.invokeMethod("onXapkOpenRequest", MapsKt.mapOf(pair), null);
                }
                break;
            }
        }
    }
}
