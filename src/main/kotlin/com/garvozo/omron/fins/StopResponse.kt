/*
 * Writes and reads the body of a stop reply: a two-byte command code, then the response code.
 * Decoding checks the command code first and throws DecoderException on a mismatch.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.DecoderException

/**
 * A [FinsResponse] to a stop command (command code 0x0402).
 */
data class StopResponse(override val responseCode: ResponseCode) : FinsResponse() {

    companion object {
        fun encode(response: StopResponse, buffer: ByteBuf) {
            buffer.writeShort(CommandCodes.STOP)
            ResponseCode.encode(response.responseCode, buffer)
        }

        fun decode(buffer: ByteBuf): StopResponse {
            val commandCode = buffer.readShort().toInt()

            // A mismatch throws after the two command code bytes have already been consumed from
            // the buffer.
            if (commandCode != CommandCodes.STOP) {
                throw DecoderException(
                    "expected command code 0x%x but received 0x%x"
                        .format(CommandCodes.STOP, commandCode)
                )
            }

            val responseCode = ResponseCode.decode(buffer)

            return StopResponse(responseCode)
        }
    }
}
