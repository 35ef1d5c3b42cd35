// Plain stand-in for the Flutter embedding's EventChannel, which isn't available here:
// the event channel by name, keeping the stream listener the app sets.
package app.bridge

import stream.StreamListener

class EventBridge(val name: String) {

    fun setStreamHandler(listener: StreamListener?) {
        if (listener == null) listeners.remove(name) else listeners[name] = listener
    }

    companion object {
        private val listeners = HashMap<String, StreamListener>()

        /** The listener set on the channel of that name, for the host. */
        @JvmStatic
        fun listener(name: String): StreamListener? = listeners[name]
    }
}
