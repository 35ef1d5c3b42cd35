package media

import captions.CaptionGroup

class PlayerState

class PlayerAttributes

class PlayerMetadata

class FrameSize

interface PlayerListener {
    fun onPlayerState(state: PlayerState)
    fun onAttributes(attributes: PlayerAttributes)
    fun onCaptions(captions: CaptionGroup)
    fun onMetadata(metadata: PlayerMetadata)
    fun onItems(items: List<*>)
}

class TrackSet(val length: Int)

// width and height are -1 when the track has no picture.
class TrackFormat(val sampleMimeType: String?, val width: Int, val height: Int)
