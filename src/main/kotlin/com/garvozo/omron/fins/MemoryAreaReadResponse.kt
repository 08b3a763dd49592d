/*
 * Encodes and decodes the reply to a read command: the command code, a response code, then the
 * words read as raw bytes. The payload has no length field, so its size comes from where the
 * buffer ends. Equality, hashing and printing are overridden because the data class holds an
 * array.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.DecoderException

data class MemoryAreaReadResponse(override val responseCode: ResponseCode, val data: ByteArray) : FinsResponse() {

    companion object {
        fun encode(response: MemoryAreaReadResponse, buffer: ByteBuf) {
            buffer.writeShort(CommandCodes.MEMORY_AREA_READ)

            ResponseCode.encode(response.responseCode, buffer)

            buffer.writeBytes(response.data)
        }

        fun decode(buffer: ByteBuf): MemoryAreaReadResponse {
            val commandCode = buffer.readShort()
                    .toInt()

            if (commandCode != CommandCodes.MEMORY_AREA_READ) {
                throw DecoderException(String.format("expected command code 0x%x but received 0x%x", CommandCodes.MEMORY_AREA_READ, commandCode))
            }

            val responseCode = ResponseCode.decode(buffer)

            // Every remaining readable byte becomes data, so the buffer must end exactly where
            // this response ends. If nothing remains, data is an empty array.
            val data = ByteArray(buffer.readableBytes())
            buffer.readBytes(data)

            return MemoryAreaReadResponse(responseCode, data)
        }
    }

    // Arrays are compared by content rather than by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MemoryAreaReadResponse

        if (responseCode != other.responseCode) return false
        if (!data.contentEquals(other.data)) return false

        return true
    }

    /**
     * Combines the same two fields that equals compares and hashes the array by content, so equal
     * responses give equal hashes.
     */
    override fun hashCode(): Int {
        var result = responseCode.hashCode()
        result = 31 * result + data.contentHashCode()
        return result
    }

    // The words read are printed, not the array's identity.
    override fun toString(): String = "MemoryAreaReadResponse(responseCode=$responseCode, data=${data.contentToString()})"
}
