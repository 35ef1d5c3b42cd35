package extractor

import util.ParsableBytes

// Pulls ATSC (CEA-608/708) caption data out of SEI messages.
object CaptionParser {
    private const val PAYLOAD_TYPE_CC = 4
    private const val COUNTRY_CODE = 0xB5
    private const val PROVIDER_CODE_ATSC = 0x0031
    private const val USER_ID_GA94 = 0x47413934 // "GA94"
    private const val USER_DATA_TYPE_CODE = 3

    @JvmStatic
    fun consume(timeUs: Long, buffer: ParsableBytes, outputs: Array<SampleOutput>) {
        // The last byte is the rbsp trailing byte (0x80), so a message needs at least two bytes.
        while (buffer.bytesLeft() > 1) {
            val payloadType = readFfCodedValue(buffer)
            val payloadSize = readFfCodedValue(buffer)
            val nextPayload = buffer.position + payloadSize
            if (payloadType == PAYLOAD_TYPE_CC &&
                buffer.readUnsignedByte() == COUNTRY_CODE &&
                buffer.readUnsignedShort() == PROVIDER_CODE_ATSC &&
                buffer.readInt() == USER_ID_GA94 &&
                buffer.readUnsignedByte() == USER_DATA_TYPE_CODE
            ) {
                val ccCount = buffer.readUnsignedByte() and 0x1F
                buffer.skipBytes(1) // em_data
                val length = ccCount * 3
                val ccData = buffer.readBytes(length)
                for (output in outputs) {
                    output.sampleData(ParsableBytes(ccData), length)
                    output.sampleMetadata(timeUs, length)
                }
            }
            buffer.position = nextPayload
        }
    }

    // Each 0xFF byte adds 255; the first other byte ends the value and is added too.
    private fun readFfCodedValue(buffer: ParsableBytes): Int {
        var value = 0
        var b: Int
        do {
            b = buffer.readUnsignedByte()
            value += b
        } while (b == 0xFF)
        return value
    }
}
