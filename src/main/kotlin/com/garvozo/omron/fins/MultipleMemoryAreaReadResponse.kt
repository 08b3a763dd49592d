/*
 * Holds the reply to a multiple-memory-area read and converts it to and from bytes. encode writes
 * the command code, then the response code through ResponseCode.encode, then the raw data. decode
 * reads these back in the same order and keeps the data as one undivided byte array.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.DecoderException

data class MultipleMemoryAreaReadResponse(
    override val responseCode: ResponseCode,
    val data: ByteArray,
) : FinsResponse() {

    /**
     * Compares data by content, because the generated data-class equality would compare ByteArray
     * references and treat equal payloads as different.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MultipleMemoryAreaReadResponse

        if (responseCode != other.responseCode) return false
        if (!data.contentEquals(other.data)) return false

        return true
    }

    /**
     * Uses contentHashCode so the hash agrees with the content-based equals.
     */
    override fun hashCode(): Int {
        var result = responseCode.hashCode()
        result = 31 * result + data.contentHashCode()
        return result
    }

    companion object {
        fun encode(response: MultipleMemoryAreaReadResponse, buffer: ByteBuf) {
            buffer.writeShort(CommandCodes.MULTIPLE_MEMORY_AREA_READ)
            ResponseCode.encode(response.responseCode, buffer)
            buffer.writeBytes(response.data)
        }

        fun decode(buffer: ByteBuf): MultipleMemoryAreaReadResponse {
            val commandCode = buffer.readShort().toInt()
            if (commandCode != CommandCodes.MULTIPLE_MEMORY_AREA_READ) {
                throw DecoderException(
                    String.format(
                        "expected command code 0x%x but received 0x%x",
                        CommandCodes.MULTIPLE_MEMORY_AREA_READ,
                        commandCode
                    )
                )
            }
            val responseCode = ResponseCode.decode(buffer)
            // Takes every remaining readable byte as data, so the buffer must end where this
            // response ends; an empty remainder yields an empty array.
            val data = ByteArray(buffer.readableBytes())
            buffer.readBytes(data)
            return MultipleMemoryAreaReadResponse(responseCode, data)
        }
    }
}
