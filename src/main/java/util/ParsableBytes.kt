package util

// A byte array read from position up to limit; multi-byte values are big-endian.
class ParsableBytes(val data: ByteArray) {
    var position = 0
    var limit = data.size

    fun bytesLeft(): Int = limit - position

    fun skipBytes(count: Int) {
        position += count
    }

    fun readUnsignedByte(): Int = data[position++].toInt() and 0xFF

    fun readUnsignedShort(): Int = (readUnsignedByte() shl 8) or readUnsignedByte()

    fun readInt(): Int = (readUnsignedShort() shl 16) or readUnsignedShort()

    fun readBytes(count: Int): ByteArray {
        val bytes = data.copyOfRange(position, position + count)
        position += count
        return bytes
    }
}
