// Plain stand-in for the Flutter embedding's EventChannel.EventSink, which isn't available here.
package channel

interface EventSink {
    fun success(event: Any?)
}
