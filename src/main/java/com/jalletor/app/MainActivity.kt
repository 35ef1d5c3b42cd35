/*
 * Wires the app's method and event bridges when the activity is created, then turns share and view
 * intents into "prepareFiles" events. Each event goes to the current eventSink, or is parked in
 * pendingCall when no sink is attached yet. All of these events are posted through mainHandler, so
 * delivery and the eventSink check happen on the main thread. The rest of the class is helpers: a
 * VPN and proxy report, a Wi-Fi multicast lock, URI name and path lookup, drawable scaling,
 * byte-size formatting and a CRC32 checksum of a file.
 */
package com.jalletor.app

import app.bridge.EventBridge
import app.bridge.MethodBridge
import app.channel.CallDispatcher
import app.transfer.ServiceCallbacks
import channel.EventSink
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.net.NetworkInterface
import java.util.Timer
import java.util.zip.CRC32
import base.BaseActivity

class MainActivity : BaseActivity() {

    /**
     * Passed to MethodBridge in onCreate; eventChannelName below goes to EventBridge in the same
     * method.
     */
    val methodChannelName = "com.jalletor.golib/method"
    val eventChannelName = "com.jalletor.golib/events"

    /**
     * When this is null, sendOrKeep stores the event in pendingCall instead. Only one event is
     * held there, so a later event replaces an earlier one that was not yet delivered.
     */
    @JvmField var eventSink: EventSink? = null
    @JvmField var pollTimer: Timer? = null
    /**
     * Bound to the main looper, so every runnable posted from the intent threads runs on the UI
     * thread.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField var methodResult: Any? = null
    @JvmField var pendingCall: Any? = null

    /**
     * Render the drawable as a square bitmap of the given size in dp.
     * A BitmapDrawable is scaled directly, anything else is drawn onto a canvas.
     */
    fun drawableToScaledBitmap(drawable: android.graphics.drawable.Drawable, sizeDp: Int): android.graphics.Bitmap {
        val density = resources.displayMetrics.density
        // The dp size is converted to pixels and truncated, e.g. 48 dp at density 2.75 gives
        // 132.0, so 132 px.
        val sizePx = (sizeDp * density).toInt()
        return when (drawable) {
            is android.graphics.drawable.BitmapDrawable -> {
                val raw = drawable.bitmap
                if (raw != null) {
                    // Scales to a square of sizePx by sizePx, so a non-square source bitmap is
                    // stretched rather than cropped. The true flag turns on filtering.
                    android.graphics.Bitmap.createScaledBitmap(raw, sizePx, sizePx, true)
                } else {
                    // Fallback: draw to canvas
                    val bmp = android.graphics.Bitmap.createBitmap(sizePx, sizePx, android.graphics.Bitmap.Config.ARGB_8888)
                    val canvas = android.graphics.Canvas(bmp)
                    // The bounds fill the whole canvas, so the drawable is drawn stretched to the
                    // full square.
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                    drawable.draw(canvas)
                    bmp
                }
            }
            else -> {
                val bmp = android.graphics.Bitmap.createBitmap(sizePx, sizePx, android.graphics.Bitmap.Config.ARGB_8888)
                val canvas = android.graphics.Canvas(bmp)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                bmp
            }
        }
    }

    @JvmField var bridge: MethodBridge? = null
    /**
     * Created lazily on the first acquireMulticastLock call and reused after that.
     */
    var multicastLock: WifiManager.MulticastLock? = null

    /**
     * Detect if a VPN or proxy is active on this device.
     * Returns a human-readable string describing the proxy status.
     */
    fun detectVpnAndProxy(): String {
        // Each check that finds something appends a label here. If nothing is found, the joined
        // result is an empty string.
        val proxies = mutableListOf<String>()

        // Method 1: Check active network for VPN transport
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork
            if (network != null) {
                val caps = cm.getNetworkCapabilities(network)
                // Missing capabilities count as no VPN.
                val hasVpn = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                Log.i("JalleTor", "checkProxy step1: activeNetwork VPN=$hasVpn")
                if (hasVpn) proxies.add("VPN")
            } else {
                Log.i("JalleTor", "checkProxy step1: activeNetwork=null")
            }
        } catch (e: Exception) {
            Log.e("JalleTor", "checkProxy step1 error: ${e.message}")
        }

        // Method 2: Check ALL networks
        if (!proxies.contains("VPN")) {
            // Runs only when step 1 added nothing. It scans every network, not just the active
            // one, and stops at the first with VPN transport.
            try {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                @Suppress("DEPRECATION")
                val allNets = cm.allNetworks
                Log.i("JalleTor", "checkProxy step2: allNetworks count=${allNets.size}")
                for (net in allNets) {
                    val caps = cm.getNetworkCapabilities(net)
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        Log.i("JalleTor", "checkProxy step2: found VPN network")
                        proxies.add("VPN")
                        break
                    }
                }
            } catch (e: Exception) {
                Log.e("JalleTor", "checkProxy step2 error: ${e.message}")
            }
        }

        // Method 3: Check network interfaces for tun VPN interfaces
        if (!proxies.any { it.contains("VPN") }) {
            var tunFound = false

            // Try 3a: getNetworkInterfaces()
            try {
                val interfaces = NetworkInterface.getNetworkInterfaces()
                val ifNames = mutableListOf<String>()
                while (interfaces.hasMoreElements()) {
                    val iface = interfaces.nextElement()
                    ifNames.add("${iface.name}(up=${iface.isUp})")
                    // Interfaces that are down are skipped, even if they are named tun.
                    if (!iface.isUp) continue
                    // Stops at the first up interface named tun*. The logged name list therefore
                    // holds only the interfaces seen up to that point.
                    if (iface.name.startsWith("tun")) {
                        proxies.add("VPN (${iface.name})")
                        tunFound = true
                        break
                    }
                }
                Log.i("JalleTor", "checkProxy step3a: interfaces=${ifNames.joinToString(",")}")
            } catch (e: Exception) {
                Log.e("JalleTor", "checkProxy step3a error: ${e.message}")
            }

            // Try 3b: Read /proc/net/if_inet6 directly
            if (!tunFound) {
                try {
                    val text = java.io.File("/proc/net/if_inet6").readText()
                    val hasTun = text.lines().any {
                        // The interface name is taken as the last whitespace-separated field of
                        // each line. Blank lines yield an empty name and never match.
                        val parts = it.trim().split(Regex("\\s+"))
                        val name = parts.lastOrNull() ?: ""
                        // tunl0 is excluded even though it starts with "tun".
                        name.startsWith("tun") && name != "tunl0"
                    }
                    Log.i("JalleTor", "checkProxy step3b: /proc/net/if_inet6 hasTun=$hasTun")
                    if (hasTun) {
                        proxies.add("VPN (tun)")
                        tunFound = true
                    }
                } catch (e: Exception) {
                    Log.e("JalleTor", "checkProxy step3b error: ${e.message}")
                }
            }

            // Try 3c: Direct check via /sys/class/net/
            if (!tunFound) {
                try {
                    // Only tun0 is checked, and only for existence, with no check on whether it is
                    // up.
                    val tunFile = java.io.File("/sys/class/net/tun0")
                    val exists = tunFile.exists()
                    Log.i("JalleTor", "checkProxy step3c: /sys/class/net/tun0 exists=$exists")
                    if (exists) {
                        proxies.add("VPN (tun0)")
                    }
                } catch (e: Exception) {
                    Log.e("JalleTor", "checkProxy step3c error: ${e.message}")
                }
            }
        }

        // Method 4: Check system HTTP proxy settings
        try {
            // These are JVM system properties. A host with no port is reported with "?" as the
            // port.
            val proxyHost = System.getProperty("http.proxyHost")
            val proxyPort = System.getProperty("http.proxyPort")
            if (!proxyHost.isNullOrBlank()) {
                proxies.add("HTTP proxy (${proxyHost}:${proxyPort ?: "?"})")
            }
        } catch (e: Exception) {
            // ignore
        }

        // Method 5: Check Android default proxy
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            @Suppress("DEPRECATION")
            val proxy = cm.defaultProxy
            if (proxy != null && !proxy.host.isNullOrBlank()) {
                val key = "System proxy (${proxy.host}:${proxy.port})"
                // The check is case-sensitive and matches the "HTTP proxy" label from step 4, so
                // the system proxy is added only when step 4 found nothing.
                if (proxies.none { it.contains("proxy") }) {
                    proxies.add(key)
                }
            }
        } catch (e: Exception) {
            // ignore
        }

        // For example, a VPN found in step 1 plus an HTTP proxy property yields "VPN, HTTP proxy
        // (host:port)".
        return proxies.joinToString(", ")
    }

    fun acquireMulticastLock() {
        if (multicastLock == null) {
            val wifiManager = applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            multicastLock = wifiManager.createMulticastLock("jalletor_multicast")
            // With reference counting off, repeated acquire calls on this lock are undone by a
            // single release.
            multicastLock?.setReferenceCounted(false)
        }
        // This is called even when the lock is already held, which is harmless because the lock is
        // not reference counted.
        multicastLock?.acquire()
    }

    fun releaseMulticastLock() {
        multicastLock?.let {
            // The lock is released only while it is held, so calling this method twice or before
            // any acquire does nothing.
            if (it.isHeld) it.release()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both bridges are registered before handleShareIntent runs. In any case, share events are
        // posted to the main looper and run after onCreate returns.
        val channel = MethodBridge(methodChannelName)
        channel.setMethodCallHandler(CallDispatcher(this, 0))
        bridge = channel
        EventBridge(eventChannelName).setStreamHandler(ServiceCallbacks(this))
        // A file shared while the app isn't running arrives as the launching intent.
        handleShareIntent(intent)
    }

    override fun onDestroy() {
        // The multicast lock is released before the superclass teardown.
        releaseMulticastLock()
        super.onDestroy()
    }

    // Handle new intents when activity is already running
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls see this newest intent, not the
        // launching one.
        setIntent(intent)
        handleShareIntent(intent)
    }

    /**
     * Extract file name from URI, prefer display name.
     */
    fun getDisplayFileName(uri: Uri): String {
        if (uri.scheme == "file") {
            // file URIs have no provider to query, so the last path segment is used. If that is
            // null, the name falls back to "shared_file".
            return uri.lastPathSegment ?: "shared_file"
        }
        val projection = arrayOf(OpenableColumns.DISPLAY_NAME)
        // The projection has one column, so index 0 is the display name. A null cursor, an empty
        // cursor or a null value falls back to a default.
        contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getString(0) ?: "shared_file"
            }
        }
        return uri.lastPathSegment ?: "shared_file"
    }

    /**
     * Resolve a URI to a file path from its file:// path or the _data column.
     * Returns the path, or null when none is found.
     */
    fun getFilePathFromUri(uri: Uri): String? {
        // Try direct file path first
        if (uri.scheme == "file") {
            // May itself return null when the file URI has no path.
            return uri.path
        }
        // Try _data column
        try {
            // getColumnIndex returns -1 when the provider lacks the _data column; that case, like
            // an empty cursor, ends in null.
            contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val colIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    if (colIndex >= 0) {
                        val path = cursor.getString(colIndex)
                        if (!path.isNullOrEmpty()) return path
                    }
                }
            }
        } catch (_: Exception) {}

        return null
    }

    /**
     * Process incoming share intents.
     * Handles:
     *   ACTION_SEND          - single file via EXTRA_STREAM
     *   ACTION_SEND_MULTIPLE - multiple files via EXTRA_STREAM
     *   ACTION_VIEW          - .xapk file opened directly
     */
    fun handleShareIntent(intent: Intent) {
        // Intents without an action are ignored.
        val action = intent.action ?: return

        when (action) {
            Intent.ACTION_SEND -> {
                val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                if (uri != null) {
                    val files = listOf(uri)
                    // The thread does no work of its own; it just posts back to the main looper.
                    // If eventSink is null when the post runs, the event waits in pendingCall.
                    Thread {
                        mainHandler.post {
                            // The event carries Uri objects as received, not resolved paths.
                            sendOrKeep(mapOf("type" to "prepareFiles", "files" to files))
                        }
                    }.start()
                }
            }

            Intent.ACTION_SEND_MULTIPLE -> {
                val uris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                // A missing or empty list sends no event.
                if (uris != null && uris.isNotEmpty()) {
                    val files = uris
                    Thread {
                        mainHandler.post {
                            sendOrKeep(mapOf("type" to "prepareFiles", "files" to files))
                        }
                    }.start()
                }
            }

            Intent.ACTION_VIEW -> {
                // Only .xapk files opened directly are handled
                val uri = intent.data ?: return
                val displayName = getDisplayFileName(uri)
                // The suffix match ignores case, so "Pack.XAPK" is accepted. Other viewed files
                // send no event.
                if (displayName.endsWith(".xapk", ignoreCase = true)) {
                    Thread {
                        mainHandler.post {
                            // Unlike the send actions, this event also carries the resolved
                            // display name under "name".
                            sendOrKeep(mapOf(
                                "type" to "prepareFiles",
                                "files" to listOf(uri),
                                "name" to displayName
                            ))
                        }
                    }.start()
                }
            }
        }
    }

    /** Sends the event to the listener, or keeps it in pendingCall until one attaches. */
    fun sendOrKeep(event: Any) {
        // eventSink is read once, so the null check and the success call use the same sink.
        val sink = eventSink
        if (sink != null) sink.success(event) else pendingCall = event
    }

    /**
     * Units step by 1024, e.g. 1536 gives "1.5 KB" and 1023 stays "1023 B". The 1024*1024*1024
     * product still fits in Int. The decimal separator follows the default locale.
     */
    fun formatBytes(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
        bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(bytes / 1024.0 / 1024)
        else -> "%.2f GB".format(bytes / 1024.0 / 1024 / 1024)
    }

    companion object {
        /**
         * Streams the whole file through CRC32 in 8192-byte reads and returns the checksum as a
         * Long between 0 and 2^32 - 1. Opening a missing file throws instead of returning a value.
         */
        @JvmStatic fun fileCrc32(file: File): Long {
            val crc = CRC32()
            file.inputStream().buffered().use { input ->
                val buf = ByteArray(8192)
                var len: Int
                // len takes each read's count; -1 marks end of stream, and only the first len
                // bytes of buf are hashed.
                while (input.read(buf).also { len = it } != -1) {
                    crc.update(buf, 0, len)
                }
            }
            return crc.value
        }
    }
}
