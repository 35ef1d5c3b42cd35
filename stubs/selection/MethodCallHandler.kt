// Plain stand-in for the Flutter embedding's MethodChannel.MethodCallHandler, which isn't available here.
package selection

import app.channel.ResultCallback
import bridge.MethodCall

interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: ResultCallback)
}
