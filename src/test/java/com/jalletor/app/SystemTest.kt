/*
 * Drives MainActivity's system-facing method-channel calls under Robolectric and checks what they
 * start or post: permission and settings screens, the proxy report, the transfer foreground
 * service and its notification, and file events from incoming share and view intents. Started
 * screens and services are read back from the shadow application, which hands each out once. Each
 * assertion therefore sees only what started since the last look. Fields initialise in order, so
 * nm relies on h having launched the activity.
 */
package com.jalletor.app

import android.app.AppOpsManager.*
import android.app.Notification
import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.content.Intent
import android.content.Intent.*
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
import android.provider.Settings.ACTION_VPN_SETTINGS
import android.provider.Settings.ACTION_WIRELESS_SETTINGS
import app.bridge.EventBridge
import channel.EventSink
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemTest {
    val h = Host()
    val app = RuntimeEnvironment.getApplication()
    /**
     * Describes each started intent as its action (or, lacking one, its component class), its data
     * (blank when none) and its flags.
     */
    fun screens() = h.startedScreens().map { "${it.action ?: it.component?.className} ${it.data ?: ""} ${it.flags}" }
    /**
     * Requires an ok reply and returns its value.
     */
    fun ok(m: String, a: Map<String, Any?> = emptyMap()) = h.call(m, a).also { assertEquals("ok", it.kind) }.value
    val n = FLAG_ACTIVITY_NEW_TASK

    @Test fun storagePermission() {
        // Sets the all-files-access app op for this app's uid and package.
        fun mode(m: Int) = shadowOf(app.getSystemService(android.app.AppOpsManager::class.java))
            .setMode(OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, m)
        mode(MODE_ERRORED)
        assertEquals(false, ok("hasStoragePermission"))
        ok("requestStoragePermission")
        // Denied access reports false, and the request opens the all-files-access screen for this
        // package with no flags.
        assertEquals(listOf("$ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION package:com.jalletor.app 0"), screens())
        mode(MODE_ALLOWED)
        assertEquals(true, ok("hasStoragePermission"))
        ok("requestStoragePermission")
        // Once access is allowed, the request starts no screen.
        assertEquals(listOf<String>(), screens())
    }

    @Test fun settingsScreens() {
        assertEquals(false, ok("isHotspotEnabled"))
        ok("openVpnSettings"); ok("openUrl", mapOf("url" to "https://example.org/a")); ok("openSettings")
        // All three open in a new task. The tethering screen has no action, so its component class
        // is shown.
        assertEquals(listOf("$ACTION_VPN_SETTINGS  $n", "$ACTION_VIEW https://example.org/a $n", "com.android.settings.TetherSettings  $n"), screens())
    }

    @Test fun settingsFallBackInOrderAndFailWhenNothingOpens() {
        // With activity checking on, an intent nothing resolves cannot start, so each opener
        // errors until a target resolves.
        shadowOf(app).checkActivities(true)
        assertEquals("SETTINGS_ERROR", h.call("openVpnSettings").code)
        assertEquals("SETTINGS_ERROR", h.call("openSettings").code)
        assertEquals("OPEN_URL", h.call("openUrl", mapOf("url" to "x:y")).code)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(ACTION_WIRELESS_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "s"; name = "s.W" } })
        ok("openVpnSettings"); ok("openSettings")
        // Once wireless settings resolve, both the VPN call and the settings call fall back to
        // that screen.
        assertEquals(List(2) { "$ACTION_WIRELESS_SETTINGS  $n" }, screens())
    }

    @Test fun checkProxy() {
        // System properties are process-wide, so the old proxy values are restored even when the
        // assertion fails.
        val old = listOf("http.proxyHost", "http.proxyPort").associateWith { System.getProperty(it) }
        try {
            System.setProperty("http.proxyHost", "127.0.0.1"); System.setProperty("http.proxyPort", "3128")
            assertTrue((ok("checkProxy") as String).contains("HTTP proxy (127.0.0.1:3128)"))
        } finally {
            old.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        }
    }

    fun note(x: Notification?) = x?.extras?.run { "${getString(EXTRA_TITLE)}|${getString(EXTRA_TEXT)}|${getInt(Notification.EXTRA_PROGRESS)}" }
    val nm = h.activity.getSystemService(NotificationManager::class.java)!!
    val svc = TransferForegroundService::class.java
    /**
     * Takes the next started service and asserts it is this service class with the given action.
     */
    fun started(a: String) = shadowOf(app).nextStartedService.also { assertEquals("$a ${svc.name}", "${it.action} ${it.component?.className}") }

    @Test fun foregroundService() {
        ok("startForegroundService")
        // The recorded START intent is fed to a built service, which runs the start command here.
        val sc = Robolectric.buildService(svc, started("START")).create().startCommand(0, 1)
        val s = shadowOf(sc.get())
        assertEquals("transfer_channel", s.lastForegroundNotification.channelId)
        assertNotNull(sc.get().getSystemService(NotificationManager::class.java)!!.getNotificationChannel("transfer_channel"))
        // The first foreground notification has the default title, empty text and progress 0.
        assertEquals("JalleTor 传输中||0", note(s.lastForegroundNotification))
        ok("updateNotification", mapOf("title" to "T", "text" to "1 MB", "progress" to 40))
        // An update replaces notification 1 with the given title, text and progress.
        assertEquals("T|1 MB|40", note(shadowOf(nm).getNotification(1)))
        ok("stopForegroundService")
        sc.withIntent(started("STOP")).startCommand(0, 2)
        // STOP makes the service leave the foreground and stop itself.
        assertTrue(s.isForegroundStopped && s.isStoppedBySelf)
        sc.destroy()
    }

    @Test fun updateNotificationTitleDefaultsAndNothingPostsWhileStopped() {
        val sc = Robolectric.buildService(svc).create()
        ok("updateNotification", mapOf("text" to "t", "progress" to 5))
        // The service is created but not started, yet the update posts, with the default title
        // since none was given.
        assertEquals("JalleTor 传输中|t|5", note(shadowOf(nm).getNotification(1)))
        sc.destroy(); nm.cancelAll()
        ok("updateNotification", mapOf("title" to "T"))
        // After the service is destroyed and notifications are cleared, an update posts nothing.
        assertNull(shadowOf(nm).getNotification(1))
    }

    @Test fun unknownMethod() = assertEquals("notImplemented", h.call("noSuchMethod").kind)

    val a = Uri.parse("file:///sdcard/a.jpg")
    /**
     * Each intent goes to the running activity as a new intent, then waits up to a second for a
     * new event. An intent that raises none waits out the full second.
     */
    fun send(vararg i: Intent) = i.forEach { val k = h.events.size; h.controller.newIntent(it); h.idleUntil(1000) { h.events.size > k } }
    fun many(vararg u: Uri) = Intent(ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(EXTRA_STREAM, arrayListOf(*u))
    /**
     * The expected prepareFiles event: the URIs, plus a name only when one is given.
     */
    fun files(vararg u: Uri, name: String? = null) = mapOf("type" to "prepareFiles", "files" to u.toList()) + (name?.let { mapOf("name" to it) } ?: mapOf())

    @Test fun sharedAndOpenedFiles() {
        val b = Uri.parse("file:///sdcard/b.pdf")
        val x = Uri.parse("file:///sdcard/d/x.xapk")
        send(Intent(ACTION_SEND).putExtra(EXTRA_STREAM, a), many(a, b), Intent(ACTION_VIEW, x))
        // A single share, a multiple share and a view of an .xapk each raise one event, and only
        // the opened .xapk carries its file name.
        assertEquals(listOf(files(a), files(a, b), files(x, name = "x.xapk")), h.events)
        send(Intent(ACTION_VIEW, b))
        // Viewing a non-.xapk file raises no event.
        assertEquals(3, h.events.size)
    }

    @Test fun fileSharedAtLaunchWaitsForTheListener() {
        val launched = Robolectric.buildActivity(MainActivity::class.java, Intent(ACTION_SEND).putExtra(EXTRA_STREAM, a)).setup().get()
        // A share in the launch intent waits as a pending call until a listener subscribes, which
        // then receives it.
        h.idleUntil(2000) { launched.pendingCall != null }
        val got = mutableListOf<Any?>()
        EventBridge.listener(launched.eventChannelName)!!.onListen(object : EventSink { override fun success(event: Any?) { got.add(event) } })
        assertEquals(listOf(files(a)), got)
    }

    @Test fun openedXapkMatchesNameInAnyCaseAndByContentDisplayName() {
        // FakeMedia serves the docs authority so the content URI's display name can be read.
        Robolectric.buildContentProvider(FakeMedia::class.java).create("docs")
        FakeMedia.rows = listOf(arrayOf("y.xapk", null, 0L, 0L)); FakeMedia.total = null; FakeMedia.fail = false
        send(Intent(ACTION_SEND), many())
        // A share with no stream and an empty multiple share raise nothing.
        assertEquals(0, h.events.size)
        val u = Uri.parse("file:///sdcard/U.XAPK")
        val c = Uri.parse("content://docs/document/42")
        send(Intent(ACTION_VIEW, u), Intent(ACTION_VIEW, c))
        // An uppercase .XAPK path matches, and the content URI is named by its display name from
        // the provider.
        assertEquals(listOf(files(u, name = "U.XAPK"), files(c, name = "y.xapk")), h.events)
    }
}
