/*
 * Represents the reply to a run command: the run command code followed by the response code, with
 * no further data.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.DecoderException

data class RunResponse(override val responseCode: ResponseCode) : FinsResponse() {
    companion object {
        fun encode(response: RunResponse, buffer: ByteBuf) {
            buffer.writeShort(CommandCodes.RUN)
            ResponseCode.encode(response.responseCode, buffer)
        }

        /**
         * Fails with DecoderException if the leading code is not the run code; any bytes after the
         * response code are left unread in the buffer.
         */
        fun decode(buffer: ByteBuf): RunResponse {
            val commandCode = buffer.readShort().toInt()
            if (commandCode != CommandCodes.RUN) {
                throw DecoderException(
                    String.format(
                        "expected command code 0x%x but received 0x%x",
                        CommandCodes.RUN,
                        commandCode
                    )
                )
            }
            val responseCode = ResponseCode.decode(buffer)
            return RunResponse(responseCode)
        }
    }
}
