package com.jalletor.app

import android.content.Intent
import android.os.Looper
import app.bridge.EventBridge
import app.bridge.MethodBridge
import app.channel.ResultCallback
import bridge.MethodCall
import channel.EventSink
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** The host's part under Robolectric: launches MainActivity and plays the Dart side of its channels. */
class Host(val onEvent: (Any?) -> Unit = {}, val onDart: (String, Any?) -> Unit = { _, _ -> }, val onTask: () -> Unit = {}) {
    val events = mutableListOf<Any?>()
    val dartCalls = mutableListOf<Pair<String, Any?>>()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()

    init {
        ShadowEnvironment.addExternalDir("sdcard") // a device's shared storage
        MethodBridge.dartSide = { method, arguments -> dartCalls.add(method to arguments); onDart(method, arguments) }
        EventBridge.listener(activity.eventChannelName)!!.onListen(object : EventSink {
            override fun success(event: Any?) { events.add(event); onEvent(event) }
        })
    }

    /** The answer to one call: "ok", "error" or "notImplemented", once it has come. */
    class Reply : ResultCallback {
        @Volatile var kind: String? = null
        var value: Any? = null
        var code: String? = null
        var message: String? = null
        override fun success(result: Any?) { value = result; kind = "ok" }
        override fun error(code: String?, message: String?, details: Any?) { this.code = code; this.message = message; value = details; kind = "error" }
        override fun notImplemented() { kind = "notImplemented" }
        override fun toString() = when (kind) { "ok" -> "ok $value"; "error" -> "error $code: $message"; else -> "$kind" }
    }

    /** A call on the method channel; the main looper idles until the reply comes. */
    fun call(method: String, arguments: Map<String, Any?> = emptyMap(), timeoutMs: Long = 15000): Reply {
        val reply = Reply()
        activity.bridge!!.handler!!.onMethodCall(MethodCall(method, arguments), reply)
        idleUntil(timeoutMs) { reply.kind != null }
        return reply
    }

    fun idleUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(5)
        }
        idle()
        return done()
    }

    /** Runs the main looper's due tasks one at a time, with [onTask] after each and once at the end. */
    fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) { looper.runOneTask(); onTask() }
        onTask()
    }

    fun idleFor(ms: Long) = idleUntil(ms) { false }

    /** The activities the app has started since the last look, in the order started (none opens under Robolectric). */
    fun startedScreens(): List<Intent> =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList().reversed()
}
