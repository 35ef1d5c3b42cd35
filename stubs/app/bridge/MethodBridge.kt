// Plain stand-in for the Flutter embedding's MethodChannel, which isn't available here:
// the method channel by name; calls meant for the Dart side go to whoever plays that side.
package app.bridge

import app.channel.ResultCallback
import selection.MethodCallHandler

class MethodBridge(val name: String) {

    /** The handler the app set; the host reads it to make calls on this channel. */
    var handler: MethodCallHandler? = null

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        this.handler = handler
    }

    /** Hands the call to the Dart side, when one is set. */
    fun invokeMethod(method: String, arguments: Any?, callback: ResultCallback?) {
        dartSide?.invoke(method, arguments)
    }

    companion object {
        /** Whoever plays the Dart side. */
        @JvmStatic
        var dartSide: ((method: String, arguments: Any?) -> Unit)? = null
    }
}
