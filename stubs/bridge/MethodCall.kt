// Plain stand-in for the Flutter embedding's MethodCall, which isn't available here.
package bridge

class MethodCall(@JvmField val method: String?, @JvmField val arguments: Map<String, Any?>?) {

    /** The argument under key, cast to T; null when absent. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}
