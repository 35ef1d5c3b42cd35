// Plain stand-in for the Flutter embedding's EventChannel.StreamHandler, which isn't available here.
package stream

import channel.EventSink

interface StreamListener {
    fun onListen(sink: EventSink)

    fun onCancel()
}
