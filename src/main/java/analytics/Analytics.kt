package analytics

import media.FrameSize

class EventContext

// Keeps running totals of the playback metrics reported to it.
open class MetricsListener {
    var totalDropped = 0
    var totalSkipped = 0
    var frameSize: FrameSize? = null
    var loadDataType = 0
}
