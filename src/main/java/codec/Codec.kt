package codec

import media.TrackFormat

interface CodecScorer {
    fun matchTarget(obj: Any?): Int
}

class CodecInfo(val mimeType: String, val maxWidth: Int, val maxHeight: Int) {
    // A format without a picture (width or height -1) is always supported; initialize does not change the answer.
    fun isFormatSupported(format: TrackFormat, initialize: Boolean): Boolean =
        format.width == -1 || format.height == -1 || (format.width <= maxWidth && format.height <= maxHeight)
}

object CodecLookup {
    // The MIME type a decoder of the format may be listed under instead of its own, or null.
    @JvmStatic
    fun alternateMimeType(format: TrackFormat): String? = when (format.sampleMimeType) {
        "audio/eac3-joc" -> "audio/eac3"
        "video/dolby-vision" -> "video/hevc"
        else -> null
    }
}
