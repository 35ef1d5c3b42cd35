/*
 * Declares a sink that takes a byte buffer along with a time value.
 */
package buffers

import util.ParsableBytes

interface BufferConsumer {
    fun fillBuffer(time: Long, buffer: ParsableBytes)
}
