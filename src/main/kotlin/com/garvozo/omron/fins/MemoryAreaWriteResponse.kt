/*
 * Serializes and parses the reply to a memory area write as the command code followed by the
 * response code, with ResponseCode handling the code's own bytes.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.DecoderException

/**
 * 0x0102 Memory Area Write Response
 */
data class MemoryAreaWriteResponse(
    override val responseCode: ResponseCode
) : FinsResponse() {

    companion object {
        private const val commandCode = CommandCodes.MEMORY_AREA_WRITE

        fun encode(response: MemoryAreaWriteResponse, buffer: ByteBuf) {
            buffer.writeShort(commandCode)
            ResponseCode.encode(response.responseCode, buffer)
        }

        fun decode(buffer: ByteBuf): MemoryAreaWriteResponse {
            val decodedCode = buffer.readShort().toInt()

            // A mismatched command code throws DecoderException, so a reply for another command is
            // never parsed as a write response.
            if (decodedCode != commandCode) {
                throw DecoderException(
                    "expected command code 0x%x but received 0x%x".format(commandCode, decodedCode)
                )
            }

            val responseCode = ResponseCode.decode(buffer)

            return MemoryAreaWriteResponse(responseCode)
        }
    }
}
