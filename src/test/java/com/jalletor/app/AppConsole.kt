/*
 * Turns each input line into a Host call, intent or idle period, and reports the outcome as
 * prefixed lines: "event", "dart", "screen", "notification", "storage", "error", or "method ->
 * result". The third Host callback runs any services the app has queued and then prints its
 * notifications. The services and notifications are tracked in this class's maps across steps.
 * main runs this single test through JUnit, prints the failure traces, and exits with 0 on success
 * or 1 otherwise.
 */
package com.jalletor.app

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Environment
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

/**
 * The console: launches MainActivity under Robolectric and reads one step a line from standard input:
 * `<method> [JSON arguments]`, `share <file>...`, `open <file>` or `wait <ms>`. As Android would, it runs
 * the services the app starts, and it prints the notifications the app posts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppConsole {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Running services are kept by class name, so a later start intent reaches the same controller
     * instead of creating a second instance.
     */
    private val services = HashMap<String, ServiceController<out Service>>()
    /**
     * Increases before each use, so the first startCommand gets id 1 and every later one gets a
     * new id.
     */
    private var startId = 0
    /**
     * Keeps the last Notification object seen for each id, and the next look compares against it
     * by identity.
     */
    private val shown = HashMap<Int, Notification>()

    /** Creates a service on its first start intent, hands it every start intent, destroys it once it stops. */
    private fun runServices() {
        // generateSequence reads lazily and stops at the first null, so start intents queued by a
        // service while this loop runs are handled in the same pass.
        for (intent in generateSequence { shadowOf(app).nextStartedService }) {
            // An intent without an explicit component is skipped, because there is no class to
            // build.
            val name = intent.component?.className ?: continue
            val service = services.getOrPut(name) {
                // Only the first start intent for a class builds the controller and runs onCreate.
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
            }
            service.withIntent(intent).startCommand(0, ++startId)
            // A service that called stopSelf is destroyed and forgotten, so its next start intent
            // builds a fresh one.
            if (shadowOf(service.get()).isStoppedBySelf) services.remove(name)!!.destroy()
        }
        // Stops requested from outside destroy the service's controller, and names that are not
        // tracked are ignored through the safe call.
        for (intent in generateSequence { shadowOf(app).nextStoppedService }) services.remove(intent.component?.className)?.destroy()
    }

    /** Prints each notification that is new or changed since the last look. */
    private fun notifications() {
        val active = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications
        for (posted in active) {
            // put returns the previous object for the id. If it is the same object, nothing
            // changed and nothing is printed. updateNotification always builds a new object, so
            // each update prints.
            if (shown.put(posted.id, posted.notification) === posted.notification) continue
            val extras = posted.notification.extras
            // The line is printed as title | text | progress. A missing title or text prints as
            // empty, and a missing progress prints as 0, which is getInt's default.
            println("notification ${extras.getCharSequence(Notification.EXTRA_TITLE) ?: ""} | " +
                "${extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""} | ${extras.getInt(Notification.EXTRA_PROGRESS)}")
        }
        // Ids that are no longer active are forgotten, so a notification that is posted again
        // later under the same id prints again.
        shown.keys.retainAll(active.map { it.id }.toSet())
    }

    @Test
    fun run() {
        val host = Host({ println("event $it") }, { method, arguments -> println("dart $method $arguments") },
            { runServices(); notifications() })
        println("storage ${Environment.getExternalStorageDirectory()}")
        // Each started activity is printed by its action, or by its component class when there is
        // no action, followed by its data.
        fun screens() = host.startedScreens().forEach { println("screen ${it.action ?: it.component?.className} ${it.data}") }
        // Idling once before reading input lets startup work, and the screens it starts, show up
        // first.
        host.idle()
        screens()
        for (line in System.`in`.bufferedReader().lineSequence().map { it.trim() }.filter { it.isNotEmpty() }) {
            val word = line.substringBefore(' ')
            // With no space in the line, rest is empty. For example, "wait" on its own gives "",
            // toLong throws, and the step prints an error.
            val rest = line.substringAfter(' ', "").trim()
            // Paths are split on whitespace and made absolute. A path that is not an existing file
            // fails the require, and giving no paths fails with "<word> needs a file". Both
            // failures are caught and printed below.
            fun files() = rest.split(Regex("\\s+")).filter { it.isNotEmpty() }.map { File(it).absoluteFile }
                .onEach { require(it.isFile) { "no such file: $it" } }.map { Uri.fromFile(it) }
                .ifEmpty { error("$word needs a file") }
            try {
                when (word) {
                    "wait" -> host.idleFor(rest.toLong())
                    "share" -> {
                        val files = files()
                        // One file is sent as ACTION_SEND with a single stream. Two or more are
                        // sent as ACTION_SEND_MULTIPLE with a list of streams.
                        val intent = if (files.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, files[0])
                        else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files))
                        host.controller.newIntent(intent)
                        host.idleFor(200)
                    }
                    "open" -> {
                        // open uses only the first file named, and any others are ignored.
                        host.controller.newIntent(Intent(Intent.ACTION_VIEW, files()[0]))
                        host.idleFor(200)
                    }
                    else -> {
                        // The arguments must be one JSON object, whose top-level keys become the
                        // call's map. For example, getAppIcon {"packageName":"x"} passes
                        // packageName to "x", and a bare method name passes an empty map.
                        val arguments = if (rest.isEmpty()) JSONObject() else JSONObject(rest)
                        val map = arguments.keys().asSequence().associateWith { arguments.get(it) }
                        println("$word -> ${host.call(word, map)}")
                    }
                }
            } catch (e: Exception) {
                // A failed step prints only its message, and the loop goes on to the next line.
                println("error ${e.message}")
            }
            // Started screens are printed after every step, including steps that failed.
            screens()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppConsole::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
