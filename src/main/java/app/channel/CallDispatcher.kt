/*
 * Bridges method-channel calls to Golib, Android intents and background task threads, and also
 * serves as a small adapter for several callback interfaces. Each adapter reads the shared payload
 * as a different type, and accept and bind branch on kind. So a caller must pair a constructor's
 * payload and kind with the interface method that expects them; a mismatched cast throws
 * ClassCastException at call time. onMethodCall either answers result itself or hands result to a
 * newly started thread and returns at once. The secondary constructors fix kind to 15 or 16, or
 * default the event context to null.
 */
package app.channel

import analytics.EventContext
import analytics.MetricsListener
import android.view.View
import bridge.MethodCall
import bridge.OutputHolder
import bridge.Reply
import buffers.BufferConsumer
import callbacks.ReplyListener
import callbacks.TrackCandidateFactory
import captions.CaptionGroup
import codec.CodecInfo
import codec.CodecLookup
import codec.CodecScorer
import com.google.common.collect.ImmutableList
import com.jalletor.app.MainActivity
import decoder.DecoderStats
import decoder.PlayerCore
import extractor.CaptionParser
import extractor.SampleOutput
import extractor.StreamInfo
import extractor.TimeConverter
import golib.Golib
import java.io.IOException
import loading.LoadInfo
import matching.ViewMatcher
import media.FrameSize
import media.PlayerAttributes
import media.PlayerListener
import media.PlayerMetadata
import media.PlayerState
import media.TrackFormat
import media.TrackSet
import org.json.JSONException
import org.json.JSONObject
import selection.MethodCallHandler
import selection.SelectionParams
import selection.TrackCandidate
import source.LoadData
import subtitle.CueCollector
import subtitle.CueEntry
import subtitle.TimedCues
import text.CueLists
import app.transfer.AppTask
import app.transfer.DirectReceiveTask
import app.transfer.MediaQueryTask
import app.transfer.ServiceCallbacks
import app.transfer.WebActionTask
import app.transfer.WebServerStarter
import app.transfer.WorkerTask
import util.ItemConsumer
import util.ListenerEvent
import util.Numbers
import util.ParsableBytes

/**
 * payload and kind are the only state kept. The eventContext parameter is not stored in any field
 * shown here.
 */
class CallDispatcher(eventContext: EventContext?, @JvmField val payload: Any?, @JvmField val kind: Int) :
    ReplyListener, ViewMatcher, ItemConsumer, ListenerEvent, TrackCandidateFactory, BufferConsumer, CodecScorer,
    MethodCallHandler, TimeConverter {
    // Handles calls arriving on the app's method channel; payload is the MainActivity.
    override fun onMethodCall(call: MethodCall, result: ResultCallback) {
        // A call with no method name is answered notImplemented before the payload is cast, so
        // even a dispatcher with a non-activity payload can reject it.
        val method = call.method ?: run { result.notImplemented(); return }
        // Every named method needs this cast to succeed, so a dispatcher built for one of the
        // adapter roles below fails here with ClassCastException.
        val activity = payload as MainActivity
        when (method) {
            "init" -> {
                val relayAddr = call.argument<String>("relayAddr") ?: ""
                // Home directory and device name are set before newEngine runs. The four callbacks
                // are registered after it, each with its own ServiceCallbacks instance.
                Golib.setHome(activity.filesDir.absolutePath)
                // Builds a default name from manufacturer and model with one space between them,
                // e.g. manufacturer Acme and model X1 give "Acme X1". setDeviceName below can
                // replace it.
                Golib.setDeviceName(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL)
                Golib.newEngine(relayAddr)
                Golib.setProgressCallback(ServiceCallbacks(activity))
                Golib.setStatusCallback(ServiceCallbacks(activity))
                Golib.setLogCallback(ServiceCallbacks(activity))
                Golib.setEventCallback(ServiceCallbacks(activity))
                result.success(null)
            }
            "send" -> {
                val pathsJson = call.argument<String>("paths") ?: "[]"
                // The multicast lock is taken on the calling thread before the transfer thread
                // starts. receive, receiveDirect and startDiscovery do the same, while other
                // threaded branches do not take it.
                activity.acquireMulticastLock()
                // Paths arrive as one JSON array string, defaulting to "[]" when absent. AppTask
                // serves many branches below, which differ only in argument order and the trailing
                // integer, and the task answers result from its own thread.
                Thread(AppTask(pathsJson, activity, result, 6)).start()
            }
            "receive" -> {
                val receiveCode = call.argument<String>("code") ?: ""
                val saveDir = call.argument<String>("saveDir") ?: ""
                activity.acquireMulticastLock()
                // WorkerTask is also built with a leading integer here and in generateVideoThumbs,
                // while packageXapk uses a different constructor without one.
                Thread(WorkerTask(2, result, activity, receiveCode, saveDir)).start()
            }
            "receiveDirect" -> {
                val directCode = call.argument<String>("code") ?: ""
                val directSaveDir = call.argument<String>("saveDir") ?: ""
                val directAddr = call.argument<String>("directAddr") ?: ""
                activity.acquireMulticastLock()
                Thread(DirectReceiveTask(directCode, directSaveDir, directAddr, activity, result)).start()
            }
            "cancel" -> {
                // Answers immediately after Golib.cancel returns and does not wait for any running
                // transfer thread to finish.
                Golib.cancel()
                result.success(null)
            }
            "rescanDiscovery" -> {
                Golib.rescanDiscovery()
                result.success(null)
            }
            "getAppIcon" -> {
                val packageName = call.argument<String>("packageName") ?: ""
                Thread(AppTask(activity, packageName, result, 3)).start()
            }
            "startDiscovery" -> {
                activity.acquireMulticastLock()
                Golib.setDiscoveryCallback(ServiceCallbacks(activity))
                // The discovery callback is registered before the thread starts, so results
                // produced by that work can reach the activity.
                Thread(WebActionTask(activity, result, 2)).start()
            }
            "getInstalledApps" -> {
                Thread(WebActionTask(activity, result, 1)).start()
            }
            "exportInstalledApps" -> {
                val outputDir = call.argument<String>("outputDir") ?: ""
                Thread(AppTask(activity, outputDir, result, 5)).start()
            }
            "packageXapk" -> {
                val packageName = call.argument<String>("packageName") ?: ""
                val outputPath = call.argument<String>("outputPath") ?: ""
                Thread(WorkerTask(activity, packageName, outputPath, result)).start()
            }
            "installXapk" -> {
                val path = call.argument<String>("path") ?: ""
                Thread(AppTask(activity, path, result, 7)).start()
            }
            "installApk" -> {
                val path = call.argument<String>("path") ?: ""
                // Runs on the calling thread. Any failure, such as a file outside the
                // FileProvider's configured paths, is reported as INSTALL_ERROR with the exception
                // message.
                try {
                    val file = java.io.File(path)
                    // The authority is the app's package name plus ".fileprovider" and has to
                    // match a provider declared for the app, or getUriForFile throws.
                    val uri = androidx.core.content.FileProvider.getUriForFile(
                        activity, activity.applicationContext.packageName + ".fileprovider", file
                    )
                    val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        // The read grant lets the activity handling the view intent open the
                        // content URI, and NEW_TASK is added as well.
                        addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    activity.startActivity(intent)
                    // true only means the installer screen was started, not that the package was
                    // installed.
                    result.success(true)
                } catch (e: Exception) {
                    result.error("INSTALL_ERROR", e.message, null)
                }
            }
            "getApkInfo" -> {
                val path = call.argument<String>("path") ?: ""
                Thread(AppTask(activity, path, result, 4)).start()
            }
            "getVideoThumbnail" -> {
                val path = call.argument<String>("path") ?: ""
                Thread(AppTask(path, activity, result, 1)).start()
            }
            "getImageThumbnail" -> {
                val imgPath = call.argument<String>("path") ?: ""
                Thread(AppTask(imgPath, activity, result, 2)).start()
            }
            "generateVideoThumbs" -> {
                val browseDir = call.argument<String>("browseDir") ?: ""
                val thumbDir = call.argument<String>("thumbDir") ?: ""
                // thumbDir is passed before browseDir, the reverse of the order in which they are
                // read from the call.
                Thread(WorkerTask(0, result, activity, thumbDir, browseDir)).start()
            }
            "startWebServer" -> {
                // The port defaults to 8080 only when the argument is missing. A value that is
                // supplied is passed through unchecked.
                val port = call.argument<Int>("port") ?: 8080
                val uploadDir = call.argument<String>("uploadDir") ?: ""
                val browseDir = call.argument<String>("browseDir") ?: ""
                Thread(WebServerStarter(port, result, activity, uploadDir, browseDir)).start()
            }
            "stopWebServer" -> {
                // The poll timer is cancelled if present and dropped on the calling thread before
                // the stop work starts on its own thread.
                activity.pollTimer?.cancel()
                activity.pollTimer = null
                Thread(WebActionTask(activity, result, 0)).start()
            }
            "udpStats" -> {
                result.success(Golib.udpStatsJSON())
            }
            "version" -> {
                result.success(Golib.version())
            }
            "onNetworkChange" -> {
                android.util.Log.d("JalleTor", "[onNetworkChange] MethodChannel called")
                // Any Throwable from Golib is only logged, so the caller always receives a null
                // success whether or not the handler worked.
                try {
                    Golib.onNetworkChange()
                    android.util.Log.d("JalleTor", "[onNetworkChange] GoCore returned")
                } catch (t: Throwable) {
                    android.util.Log.e("JalleTor", "[onNetworkChange] GoCore failed: ${t.message}", t)
                }
                result.success(null)
            }
            "hasStoragePermission" -> {
                // All-files access is checked only on API 30 and later. Earlier versions report
                // true without any check.
                val hasPerm = if (android.os.Build.VERSION.SDK_INT >= 30) {
                    android.os.Environment.isExternalStorageManager()
                } else true
                result.success(hasPerm)
            }
            "requestStoragePermission" -> {
                // Settings open only when access is missing, and the answer is sent at once
                // without waiting for the user. The grant has to be read again through
                // hasStoragePermission.
                if (android.os.Build.VERSION.SDK_INT >= 30 && !android.os.Environment.isExternalStorageManager()) {
                    val intent = android.content.Intent(
                        android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        android.net.Uri.parse("package:${activity.packageName}")
                    )
                    activity.startActivity(intent)
                }
                result.success(null)
            }
            "canInstallPackages" -> {
                // API 26 introduced the per-app permission to install unknown sources, so older
                // versions report true.
                val canInstall = if (android.os.Build.VERSION.SDK_INT >= 26) {
                    activity.packageManager.canRequestPackageInstalls()
                } else true
                result.success(canInstall)
            }
            "openInstallSettings" -> {
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    val intent = android.content.Intent(
                        android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        android.net.Uri.parse("package:${activity.packageName}")
                    )
                    activity.startActivity(intent)
                }
                // Answers true even below API 26, where no screen is opened.
                result.success(true)
            }
            "setExtraSubnets" -> {
                val subnets = call.argument<String>("subnets") ?: "[]"
                Golib.setExtraSubnets(subnets)
                result.success(null)
            }
            "setRelay" -> {
                val relayAddr = call.argument<String>("relayAddr") ?: ""
                Golib.setRelay(relayAddr)
                result.success(null)
            }
            "testRelay" -> {
                val relayAddr = call.argument<String>("relayAddr") ?: ""
                Thread(AppTask(relayAddr, activity, result, 0)).start()
            }
            "retryRelay" -> {
                val relayAddr = call.argument<String>("relayAddr") ?: ""
                Thread(AppTask(relayAddr, activity, result, 8)).start()
            }
            "sendInvite" -> {
                val fingerprint = call.argument<String>("fingerprint") ?: ""
                Thread(AppTask(fingerprint, activity, result, 9)).start()
            }
            "probeDevice" -> {
                val fingerprint = call.argument<String>("fingerprint") ?: ""
                Thread(AppTask(fingerprint, activity, result, 10)).start()
            }
            "setDeviceName" -> {
                val name = call.argument<String>("name") ?: ""
                // An empty or missing name leaves the current device name unchanged, but the call
                // still succeeds.
                if (name.isNotEmpty()) {
                    Golib.setDeviceName(name)
                }
                result.success(null)
            }
            "isHotspotEnabled" -> {
                try {
                    val wm = activity.applicationContext.getSystemService(android.content.Context.WIFI_SERVICE) as android.net.wifi.WifiManager
                    // Calls the method through reflection. Any failure, such as a missing method,
                    // denied access or a non-Boolean return, is answered false, so false does not
                    // tell "disabled" apart from "unknown".
                    val method = wm.javaClass.getDeclaredMethod("isWifiApEnabled")
                    method.isAccessible = true
                    val enabled = method.invoke(wm) as Boolean
                    result.success(enabled)
                } catch (e: Exception) {
                    result.success(false)
                }
            }
            "openVpnSettings" -> {
                val vpnIntents = mutableListOf<android.content.Intent>()
                vpnIntents.add(android.content.Intent(android.provider.Settings.ACTION_VPN_SETTINGS))
                vpnIntents.add(android.content.Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS))
                var opened = false
                // Tries the intents in list order and stops at the first one that starts. An
                // exception from startActivity, such as no matching activity, moves on to the next
                // intent.
                for (intent in vpnIntents) {
                    try {
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                        opened = true
                        break
                    } catch (e: Exception) { continue }
                }
                if (opened) result.success(null) else result.error("SETTINGS_ERROR", "No VPN settings found", null)
            }
            "openUrl" -> {
                val url = call.argument<String>("url") ?: ""
                try {
                    // Uri.parse does not validate the string. Any exception from startActivity,
                    // including an empty URL that nothing can handle, is reported as OPEN_URL.
                    val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    result.success(null)
                } catch (e: Exception) {
                    result.error("OPEN_URL", e.message, null)
                }
            }
            "openSettings" -> {
                val intents = mutableListOf<android.content.Intent>()
                val tetherIntent = android.content.Intent()
                // Explicit settings components are tried before the action-based intents, and the
                // wireless settings screen is the last fallback.
                tetherIntent.setClassName("com.android.settings", "com.android.settings.TetherSettings")
                intents.add(tetherIntent)
                val wifiTetherIntent = android.content.Intent()
                wifiTetherIntent.setClassName("com.android.settings", "com.android.settings.wifi.tether.WifiTetherSettings")
                intents.add(wifiTetherIntent)
                intents.add(android.content.Intent("com.android.settings.WIFI_AP_SETTINGS"))
                intents.add(android.content.Intent("android.settings.TETHERING_SETTINGS"))
                intents.add(android.content.Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS))
                var opened = false
                for (intent in intents) {
                    try {
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                        opened = true
                        break
                    } catch (e: Exception) {
                        continue
                    }
                }
                if (opened) result.success(null) else result.error("SETTINGS_ERROR", "No hotspot settings found", null)
            }
            "checkProxy" -> {
                // The detection result is logged and passed through unchanged as the answer.
                val proxyInfo = activity.detectVpnAndProxy()
                android.util.Log.i("JalleTor", "checkProxy result: '$proxyInfo'")
                result.success(proxyInfo)
            }
            "startForegroundService" -> {
                val serviceIntent = android.content.Intent(activity, com.jalletor.app.TransferForegroundService::class.java)
                serviceIntent.action = "START"
                // On Android O and later, starting a service for foreground work goes through
                // startForegroundService, and older versions use startService.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    activity.startForegroundService(serviceIntent)
                } else {
                    activity.startService(serviceIntent)
                }
                result.success(null)
            }
            "stopForegroundService" -> {
                val stopIntent = android.content.Intent(activity, com.jalletor.app.TransferForegroundService::class.java)
                stopIntent.action = "STOP"
                // Stopping is sent as a start request carrying the STOP action rather than through
                // stopService, so the service itself handles the shutdown.
                activity.startService(stopIntent)
                result.success(null)
            }
            "updateNotification" -> {
                // A built-in title is used when none is given, the text defaults to empty and
                // progress defaults to 0.
                val title = call.argument<String>("title") ?: "JalleTor 传输中"
                val text = call.argument<String>("text") ?: ""
                val progress = call.argument<Int>("progress") ?: 0
                com.jalletor.app.TransferForegroundService.updateNotification(activity, title, text, progress)
                result.success(null)
            }
            "scanMediaFile" -> {
                val path = call.argument<String>("path") ?: ""
                if (path.isNotEmpty()) {
                    // The scan passes no MIME types and no completion callback. The answer is true
                    // right away, even for an empty path where no scan is requested.
                    android.media.MediaScannerConnection.scanFile(
                        activity,
                        arrayOf(path),
                        null,
                        null
                    )
                }
                result.success(true)
            }
            "queryMedia" -> {
                // Missing arguments default to type "photo", page 1 and page size 60.
                val type = call.argument<String>("type") ?: "photo"
                val page = call.argument<Int>("page") ?: 1
                val pageSize = call.argument<Int>("pageSize") ?: 60
                Thread(MediaQueryTask(type, page, pageSize, activity, result)).start()
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Builds one candidate per track in the group, pairing track index i with support[i]. support
     * must hold at least group.length entries. For example, a group of 3 tracks gives candidates
     * for indices 0, 1 and 2, all sharing the same SelectionParams payload.
     */
    override fun createCandidates(rendererIndex: Int, group: TrackSet, support: IntArray): ImmutableList<TrackCandidate> {
        val builder = ImmutableList.builder<TrackCandidate>()
        for (i in 0 until group.length) {
            val trackSupport = support[i]
            val params = payload as SelectionParams
            builder.add(TrackCandidate(rendererIndex, group, i, params, trackSupport))
        }
        return builder.build()
    }

    /**
     * Of the load-event arguments, only loadData is kept, as the payload, with kind 15, which bind
     * uses to copy the load data type. loadInfo, the exception and canceled are discarded.
     */
    constructor(
        eventContext: EventContext?,
        loadInfo: LoadInfo?,
        loadData: LoadData?,
        e: IOException?,
        canceled: Boolean
    ) : this(eventContext, loadData, 15)

    /**
     * The long argument is discarded and kind is fixed at 16. No bind case matches 16, so bind
     * does nothing for it.
     */
    constructor(eventContext: EventContext?, obj: Any?, l: Long) : this(eventContext, obj, 16)

    constructor(obj: Any?, kind: Int) : this(null, obj, kind)

    override fun accept(obj: Any?) {
        // Every kind expects a TimedCues argument here, whatever the payload is.
        val event = obj as TimedCues
        when (kind) {
            // Kind 3 feeds a CueCollector. Every other kind treats payload as an
            // ImmutableList.Builder and appends the raw event to it.
            3 -> {
                val collector = payload as CueCollector
                // The entry keeps the event's start time and a cue list stamped with the event's
                // duration.
                val entry = CueEntry(event.startTime, CueLists.withDuration(event.cues, event.duration))
                // Every entry is stored, but it is emitted only when no minimum is set or its
                // start reaches the minimum. With minStartTime 5000, an event at 4000 is stored
                // but not emitted, while one at 5000 is both stored and emitted.
                collector.groups.add(entry)
                val minStartTime = collector.minStartTime
                // Long.MIN_VALUE + 1 marks an unset start time
                if (minStartTime == -9223372036854775807L || event.startTime >= minStartTime) {
                    collector.emit(entry)
                }
            }
            else -> (payload as ImmutableList.Builder<Any>).add(event)
        }
    }

    override fun bind(obj: Any?) {
        // Kinds 6 to 15, except 12, hand the payload to the listener, and any other kind is
        // ignored. Kind 9 reads the state from PlayerCore at call time rather than holding a
        // snapshot.
        when (kind) {
            6 -> (obj as PlayerListener).onPlayerState(payload as PlayerState)
            7 -> (obj as PlayerListener).onAttributes(payload as PlayerAttributes)
            8 -> (obj as PlayerListener).onCaptions(payload as CaptionGroup)
            9 -> (obj as PlayerListener).onPlayerState((payload as PlayerCore).info.state)
            10 -> (obj as PlayerListener).onMetadata(payload as PlayerMetadata)
            11 -> (obj as PlayerListener).onItems(payload as List<*>)
            13 -> {
                val listener = obj as MetricsListener
                val stats = payload as DecoderStats
                // The counts are added, not assigned, so binding the same stats twice counts them
                // twice.
                listener.totalDropped += stats.droppedCount
                listener.totalSkipped += stats.skippedCount
            }
            // Frame size and load data type replace the listener's previous values instead of
            // adding to them.
            14 -> (obj as MetricsListener).frameSize = payload as FrameSize
            15 -> (obj as MetricsListener).loadDataType = (payload as LoadData).dataType
            else -> {}
        }
    }

    override fun scaleTime(time: Long): Long {
        val source = payload as StreamInfo
        // Converts microseconds to a sample index, multiplying before dividing so precision is not
        // lost. For example, 2,500,000 µs at 44,100 Hz gives 110,250, which becomes 99,999 when
        // totalSamples is 100,000.
        return Numbers.clamp((time * source.sampleRate) / 1000000L, 0L, source.totalSamples - 1L)
    }

    override fun matchTarget(obj: Any?): Int {
        val codecInfo = obj as CodecInfo
        val format = payload as TrackFormat
        val sampleMimeType = format.sampleMimeType
        val mimeType = codecInfo.mimeType
        // Scores 1 only when the codec's MIME type equals the sample type or the alternate type
        // from CodecLookup, and the codec reports the format supported with false as the second
        // argument. Otherwise it scores 0.
        return if ((mimeType.equals(sampleMimeType) || mimeType.equals(CodecLookup.alternateMimeType(format))) && codecInfo.isFormatSupported(format, false)) 1 else 0
    }

    override fun matchesViewType(view: View): Boolean {
        // True as soon as the view is an instance of any class in the array. An empty array gives
        // false.
        for (i in payload as Array<Class<*>>) {
            if (i.isInstance(view)) return true
        }
        return false
    }

    override fun fillBuffer(time: Long, buffer: ParsableBytes) {
        // Passes the holder's outputs to the parser as a SampleOutput array, along with the time
        // and the buffer.
        CaptionParser.consume(time, buffer, (payload as OutputHolder).outputs as Array<SampleOutput>)
    }

    /**
     * The payload is another dispatcher whose own payload is the Reply, so the reply is reached
     * through two casts. A null message, or a JSONException when "handled" is missing or not
     * boolean, leaves handled false, and onResponse is always called once.
     */
    override fun replyHandled(obj: Any?) {
        var handled = false
        if (obj != null) {
            try {
                handled = (obj as JSONObject).getBoolean("handled")
            } catch (t: JSONException) {
                android.util.Log.e("KeyEventChannel", "Unable to unpack JSON message: " + t)
            }
        }
        ((payload as CallDispatcher).payload as Reply).onResponse(handled)
    }
}
