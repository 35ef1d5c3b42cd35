/*
 * Declares consumer and binder callbacks, and clamps a long between min and max.
 */
package util

interface ItemConsumer {
    fun accept(obj: Any?)
}

interface ListenerEvent {
    fun bind(obj: Any?)
}

object Numbers {
    @JvmStatic
    fun clamp(value: Long, min: Long, max: Long): Long = maxOf(min, minOf(value, max))
}
