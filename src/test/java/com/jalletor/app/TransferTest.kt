/*
 * Runs send and receive end to end in one process. send returns a six-digit code for local files.
 * receive or receiveDirect copies them into a save folder while posting log, progress and status
 * events. Each test starts after init, with a fresh scratch folder under the activity cache
 * holding two small files. Progress reaches the notification only while the foreground service
 * runs.
 */
package com.jalletor.app

import android.app.Notification
import android.app.NotificationManager
import bridge.MethodCall
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransferTest {
    private val host = Host()
    /**
     * Wiped and recreated for each test instance.
     */
    private val dir = File(host.activity.cacheDir, "t").apply { deleteRecursively(); mkdirs() }
    private val a = File(dir, "a.txt").apply { writeText("abc") }
    /**
     * 2048 bytes counting 0 to 255 twice, so any byte out of place fails the comparison.
     */
    private val b = File(dir, "b.bin").apply { writeBytes(ByteArray(2048) { it.toByte() }) }

    private fun send(vararg f: File) = host.call("send", mapOf("paths" to JSONArray(f.map { it.path }).toString()))
    /**
     * Expects every event to be a map, and keeps the string data of those with the given type.
     */
    private fun data(type: String) = host.events.map { it as Map<*, *> }.filter { it["type"] == type }.map { it["data"] as String }
    private fun receive(code: Any?, to: String) = host.call("receive", mapOf("code" to code, "saveDir" to to))

    @Test
    fun sendThenReceiveCopiesFilesWithEvents() {
        assertEquals("ok null", host.call("init").toString())
        val code = send(a, b).value as String
        // The code is six digits and appears in some log event.
        assertTrue(code.matches(Regex("\\d{6}")) && data("log").any { code in it })
        // The same code serves both receive methods in turn.
        for (method in listOf("receive", "receiveDirect")) {
            host.events.clear()
            val to = File(dir, method)
            val r = host.call(method, mapOf("code" to code, "saveDir" to to.path, "directAddr" to "127.0.0.1:4000"))
            assertEquals("ok null", r.toString())
            assertEquals("abc", File(to, "a.txt").readText())
            assertTrue(b.readBytes().contentEquals(File(to, "b.bin").readBytes()))
            val p = data("progress").map(::JSONObject)
            // One progress event per file, numbered from 1.
            assertEquals(listOf("1/2", "2/2"), p.map { "${it["fileIndex"]}/${it["totalFiles"]}" })
            assertEquals("status", (host.events.last() as Map<*, *>)["type"])
            val s = JSONObject(data("status").single())
            // The final event is a done status. direct is empty for receive and echoes directAddr
            // for receiveDirect.
            assertEquals("done" to if (method == "receive") "" else "127.0.0.1:4000", s["state"] to s["direct"])
        }
    }

    @Test
    fun failuresAndCancelAnswerErrors() {
        host.call("init")
        // Malformed codes fail with RECEIVE_ERROR.
        assertEquals("RECEIVE_ERROR", receive("000000x", dir.path).code)
        assertEquals("RECEIVE_ERROR", host.call("receiveDirect", mapOf("code" to "x", "saveDir" to dir.path)).code)
        // One missing path fails the whole send with SEND_ERROR.
        assertEquals("SEND_ERROR", send(a, File(dir, "none")).code)
        val big = File(dir, "big").apply { writeBytes(ByteArray(4 shl 20)) }
        val code = send(big).value
        val fifo = File(dir, "out/big").apply { parentFile!!.mkdirs() }
        // A named pipe stands where the received file will be written, so the receiver's writes
        // block until this side reads.
        ProcessBuilder("mkfifo", fifo.path).start().waitFor()
        // Opening the pipe for writing after ten seconds frees the read side's open if the
        // receiver never opens the pipe.
        thread(isDaemon = true) { Thread.sleep(10000); FileOutputStream(fifo).close() }
        val r = Host.Reply()
        // Dispatched without waiting for the reply, so the receive runs while this thread reads
        // the pipe.
        host.activity.bridge!!.handler!!.onMethodCall(MethodCall("receive", mapOf("code" to code, "saveDir" to fifo.parent)), r)
        fifo.inputStream().use {
            assertEquals("ok null", host.call("cancel").toString())
            // Fewer bytes than the 4 MiB file arrive once cancel answers ok, and the pending
            // receive then ends with RECEIVE_ERROR.
            assertTrue(it.readBytes().size < big.length())
        }
        host.idleUntil(5000) { r.kind != null }
        assertEquals("RECEIVE_ERROR", r.code)
    }

    @Test
    fun progressUpdatesNotificationWhileServiceRuns() {
        host.call("init")
        val nm = shadowOf(host.activity.getSystemService(NotificationManager::class.java))
        val code = send(a, b).value
        receive(code, "$dir/r0")
        // Without the foreground service running, a receive posts no notification.
        assertEquals(0, nm.size())
        assertEquals("ok null", host.call("startForegroundService").toString())
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        val svc = Robolectric.buildService(TransferForegroundService::class.java, intent).create().startCommand(0, 1)
        try {
            receive(code, "$dir/r1")
            val x = nm.getNotification(1).extras
            assertEquals(100, x.getInt(Notification.EXTRA_PROGRESS))
            // 2/2 files at progress 100. The 2051 bytes of a and b both show as 2.0 KB.
            assertEquals("2/2 文件  ·  2.0 KB/2.0 KB", x.getCharSequence(Notification.EXTRA_TEXT).toString())
            assertEquals("JalleTor 传输中", x.getCharSequence(Notification.EXTRA_TITLE).toString())
        } finally {
            svc.destroy()
        }
    }
}
