package subtitle

import util.ItemConsumer

class TimedCues(val startTime: Long, val cues: List<*>, val duration: Long)

class CueEntry(val startTime: Long, val cues: List<*>)

// Holds the cue entries collected so far; emit hands one entry on to output.
class CueCollector(val minStartTime: Long, val output: ItemConsumer) {
    val groups: MutableList<CueEntry> = ArrayList()

    fun emit(entry: CueEntry) = output.accept(entry)
}
