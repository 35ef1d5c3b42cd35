/*
 * Holds sample outputs together, and lets a Reply report whether a response was handled.
 */
package bridge

import extractor.SampleOutput

class OutputHolder(val outputs: Array<SampleOutput>)

interface Reply {
    fun onResponse(handled: Boolean)
}
