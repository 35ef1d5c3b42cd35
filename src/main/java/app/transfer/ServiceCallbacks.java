/*
 * Receives callbacks from golib and from an event stream. Each golib notification is handed to the
 * activity by posting a task to its mainHandler, so the work runs on that handler's thread rather
 * than the caller's. Listening and cancelling set and clear the activity's eventSink. Progress
 * updates also refresh a foreground notification whenever TransferForegroundService.instance is
 * set.
 */
package app.transfer;

import com.jalletor.app.MainActivity;
import com.jalletor.app.TransferForegroundService;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import notification.ProgressNotifier;

import channel.EventSink;
import stream.StreamListener;

import tasks.ErrorEvent;

import golib.DiscoveryCallback;
import golib.EventCallback;
import golib.LogCallback;
import golib.ProgressCallback;
import golib.StatusCallback;

import java.util.Map;

import org.json.JSONObject;

/** Forwards golib callbacks to the activity's main-thread handler and tracks the
 *  event sink, flushing any values queued before a listener attached. */
public final class ServiceCallbacks implements DiscoveryCallback, StreamListener, ProgressCallback, StatusCallback, LogCallback, EventCallback {

    public final MainActivity activity;

    public ServiceCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        // Dropping the reference leaves eventSink null until the next onListen.
        activity.eventSink = null;
    }

    @Override
    public void onListen(EventSink sink) {
        MainActivity activity = this.activity;
        activity.eventSink = sink;
        Object previous;

        // Each parked value is sent at most once, because it is cleared right after delivery.
        // pendingCall is always sent before methodResult.
        previous = activity.pendingCall;
        if (previous != null) {
            sink.success(previous);
            activity.pendingCall = null;
        }

        previous = activity.methodResult;
        if (previous != null) {
            sink.success(previous);
            activity.methodResult = null;
        }
    }

    @Override
    public void onDeviceFound(String jsonData) {
        Intrinsics.checkNotNullParameter(jsonData, "jsonData");
        MainActivity activity = this.activity;
        // Each callback tags its AppActionTask with its own number: 1 for a found device, 3 for
        // progress, 4 for status and 5 for a log message. The payload string is passed through
        // unchanged.
        activity.mainHandler.post(new AppActionTask(activity, jsonData, 1));
    }

    @Override
    public void onEvent(String eventType, String jsonData) {
        Intrinsics.checkNotNullParameter(eventType, "eventType");
        Intrinsics.checkNotNullParameter(jsonData, "jsonData");
        // The event is wrapped in a map holding type "event", the eventType and the raw JSON, then
        // posted as an ErrorEvent task with tag 4.
        Map eventData = MapsKt.mapOf(new Pair("type", "event"), new Pair("eventType", eventType), new Pair("data", jsonData));
        MainActivity activity = this.activity;
        activity.mainHandler.post(new ErrorEvent(activity, eventData, eventType, 4));
    }

    @Override
    public void onLog(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        MainActivity activity = this.activity;
        activity.mainHandler.post(new AppActionTask(activity, message, 5));
    }

    @Override
    public void onProgress(String jsonData) {
        Intrinsics.checkNotNullParameter(jsonData, "jsonData");
        MainActivity activity = this.activity;
        activity.mainHandler.post(new AppActionTask(activity, jsonData, 3));

        // The notification update runs only while the service instance exists. Malformed JSON
        // makes JSONObject throw, and the update is skipped silently, although the AppActionTask
        // above has already been posted.
        if(TransferForegroundService.instance != null) {
        	try {
	            JSONObject obj = new JSONObject(jsonData);
	            long bytesSent = obj.optLong("totalBytes", 0);
	            long totalSize = obj.optLong("totalSize", 1);
	            int fileIndex = obj.optInt("fileIndex", 0);
	            int totalFiles = obj.optInt("totalFiles", 0);
	            // The percentage uses integer arithmetic on longs: 512 of 2048 bytes gives
	            // 512*100/2048 = 25. A missing totalSize defaults to 1, and a zero or negative
	            // value yields 0 instead of dividing by zero.
	            int progress = totalSize > 0 ? (int)(bytesSent * 100 / totalSize) : 0;
	            // The text shows fileIndex/totalFiles followed by the formatted sent and total
	            // sizes; missing index fields show as 0/0.
	            String text = fileIndex + "/" + totalFiles + " 文件  ·  " + activity.formatBytes(bytesSent) + "/" + activity.formatBytes(totalSize);
	            activity.mainHandler.post(new ProgressNotifier(activity, text, progress));
	        } catch(Exception ignored) {}
        }
    }

    @Override
    public void onStatus(String jsonData) {
        Intrinsics.checkNotNullParameter(jsonData, "jsonData");
        MainActivity activity = this.activity;
        activity.mainHandler.post(new AppActionTask(activity, jsonData, 4));
    }
}
