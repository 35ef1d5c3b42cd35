/*
 * Starts the web server on a loopback port and posts actions to /api/action. Each action must
 * start the matching screen or Dart call, and stopping the server must close the port. Free ports
 * come from binding a server socket to port 0 and closing it again.
 */
package com.jalletor.app

import android.content.Intent
import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebTest {
    private val host = Host()
    /**
     * Binds an ephemeral loopback port with a backlog of 1.
     */
    private fun socket() = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    /**
     * Returns the HTTP status of the POST; a refused connection throws IOException instead.
     */
    private fun post(port: Int, body: String) = (URL("http://127.0.0.1:$port/api/action").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        doOutput = true
        outputStream.use { it.write(body.toByteArray()) }
        responseCode
    }

    @Test
    fun webActionsStartTheirScreens() {
        val port = socket().use { it.localPort }
        val cache = host.activity.cacheDir
        assertEquals("ok true", host.call("startWebServer", mapOf("port" to port, "uploadDir" to cache.path, "browseDir" to cache.path)).toString())
        val apk = File(cache, "app.apk").apply { writeText("apk!") }
        val xapk = File(cache, "b.xapk").path
        for ((a, p) in listOf("uninstall" to "", "uninstall" to "com.example", "install_apk" to apk.path, "install_xapk" to xapk))
            // Each action answers 200, even uninstall with an empty package.
            assertEquals(200, post(port, JSONObject(mapOf("action" to a, "package" to p)).toString()))
        val screens = mutableListOf<Intent>()
        // startedScreens hands each screen out once, so they are gathered on every pass until the
        // first Dart call arrives.
        host.idleUntil(8000) { screens += host.startedScreens(); host.dartCalls.isNotEmpty() }
        // Only the uninstall that names a package opens a delete screen.
        assertEquals(listOf(Uri.parse("package:com.example")), screens.filter { it.action == Intent.ACTION_DELETE }.map { it.data })
        val view = screens.single { it.action == Intent.ACTION_VIEW }
        // The APK is offered as a content URI from the app's file provider, with the
        // package-archive type, and reading it returns the file's text.
        assertEquals("content" to "com.jalletor.app.fileprovider", view.data!!.scheme to view.data!!.authority)
        assertEquals("application/vnd.android.package-archive", view.type)
        assertEquals("apk!", host.activity.contentResolver.openInputStream(view.data!!)!!.reader().readText())
        // An .xapk is handed to Dart with its path instead of opening a screen.
        assertEquals(listOf("onXapkOpenRequest" to mapOf("path" to xapk)), host.dartCalls)
        assertEquals("ok true", host.call("stopWebServer").toString())
        // Stopping clears the poll timer and closes the port, so the next post fails.
        assertNull(host.activity.pollTimer)
        assertThrows(IOException::class.java) { post(port, "{}") }
    }

    @Test
    fun portInUseAnswersError() {
        // The port is still held by the open socket, so starting the server fails with
        // WEB_SERVER_ERROR.
        socket().use { assertEquals("WEB_SERVER_ERROR", host.call("startWebServer", mapOf("port" to it.localPort)).code) }
    }
}
