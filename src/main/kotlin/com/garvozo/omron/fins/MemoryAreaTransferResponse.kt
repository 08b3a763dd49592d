/*
 * Serializes and parses the reply to a memory area transfer as a two-byte command code followed by
 * the response code, whose own bytes ResponseCode handles.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.DecoderException

/**
 * 0x0105 memory area transfer response
 */
data class MemoryAreaTransferResponse(
    override val responseCode: ResponseCode
) : FinsResponse() {

    companion object {
        private const val commandCode = CommandCodes.MEMORY_AREA_TRANSFER

        fun encode(response: MemoryAreaTransferResponse, buffer: ByteBuf) {
            buffer.writeShort(commandCode)
            ResponseCode.encode(response.responseCode, buffer)
        }

        fun decode(buffer: ByteBuf): MemoryAreaTransferResponse {
            val decodedCode = buffer.readShort().toInt()

            // A reply for any other command stops decoding with a DecoderException before the
            // response code is read.
            if (decodedCode != commandCode) {
                throw DecoderException(
                    "expected command code 0x%x but received 0x%x".format(commandCode, decodedCode)
                )
            }

            val responseCode = ResponseCode.decode(buffer)

            return MemoryAreaTransferResponse(responseCode)
        }
    }
}
