/*
 * Encodes and decodes the reply to a fill command, which is the same command code followed by a
 * response code and nothing else.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.DecoderException

data class MemoryAreaFillResponse(override val responseCode: ResponseCode) : FinsResponse() {

    companion object {
        fun encode(response: MemoryAreaFillResponse, buffer: ByteBuf) {
            buffer.writeShort(CommandCodes.MEMORY_AREA_FILL)

            ResponseCode.encode(response.responseCode, buffer)
        }

        fun decode(buffer: ByteBuf): MemoryAreaFillResponse {
            val commandCode = buffer.readShort()
                    .toInt()

            // A mismatch throws DecoderException before the response code is read, so the buffer's
            // read position stays just past the two code bytes.
            if (commandCode != CommandCodes.MEMORY_AREA_FILL) {
                throw DecoderException(String.format("expected command code 0x%x but received 0x%x", CommandCodes.MEMORY_AREA_FILL, commandCode))
            }

            val responseCode = ResponseCode.decode(buffer)

            return MemoryAreaFillResponse(responseCode)
        }
    }
}
