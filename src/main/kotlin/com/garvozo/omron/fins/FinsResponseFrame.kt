/*
 * Writes and reads a header followed by a response, so decode expects the buffer positioned at the
 * header's first byte.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf

data class FinsResponseFrame(
    val header: FinsHeader,
    val response: FinsResponse
) {
    companion object {
        fun encode(frame: FinsResponseFrame, buffer: ByteBuf): Unit = with(buffer) {
            FinsHeader.encode(frame.header, buffer)
            FinsResponse.encode(frame.response, buffer)
        }

        fun decode(buffer: ByteBuf): FinsResponseFrame = with(buffer) {
            val header = FinsHeader.decode(buffer)
            val response = FinsResponse.decode(buffer)

            FinsResponseFrame(header, response)
        }
    }
}
