package com.jalletor.app

import android.content.Intent
import android.net.Uri
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

/**
 * The console: launches MainActivity under Robolectric and reads one step a line from standard input:
 * `<method> [JSON arguments]`, `share <file>...`, `open <file>` or `wait <ms>`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppConsole {
    @Test
    fun run() {
        val host = Host({ println("event $it") }, { method, arguments -> println("dart $method $arguments") })
        fun screens() = host.startedScreens().forEach { println("screen ${it.action ?: it.component?.className} ${it.data}") }
        screens()
        for (line in System.`in`.bufferedReader().lineSequence().map { it.trim() }.filter { it.isNotEmpty() }) {
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            val files = rest.split(Regex("\\s+")).filter { it.isNotEmpty() }.map { Uri.fromFile(File(it).absoluteFile) }
            when (word) {
                "wait" -> host.idleFor(rest.toLong())
                "share" -> {
                    val intent = if (files.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, files[0])
                    else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files))
                    host.controller.newIntent(intent)
                    host.idleFor(200)
                }
                "open" -> {
                    host.controller.newIntent(Intent(Intent.ACTION_VIEW, files[0]))
                    host.idleFor(200)
                }
                else -> {
                    val arguments = if (rest.isEmpty()) JSONObject() else JSONObject(rest)
                    val map = arguments.keys().asSequence().associateWith { arguments.get(it) }
                    println("$word -> ${host.call(word, map)}")
                }
            }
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
