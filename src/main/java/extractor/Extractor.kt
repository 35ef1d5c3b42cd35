/*
 * Declares time scaling, a sink for sample bytes and their timing, and stream rate and sample
 * count.
 */
package extractor

import util.ParsableBytes

interface TimeConverter {
    fun scaleTime(time: Long): Long
}

interface SampleOutput {
    fun sampleData(data: ParsableBytes, length: Int)
    fun sampleMetadata(timeUs: Long, size: Int)
}

class StreamInfo(val sampleRate: Long, val totalSamples: Long)
