/*
 * Cuts inbound bytes into FINS/TCP frames and writes outbound frames as header plus payload. A
 * frame is decoded only once all its bytes have arrived, since the length word after the magic
 * counts every byte past the first eight. Decode failures reach exceptionCaught, which closes the
 * channel.
 */
package com.garvozo.omron.fins.client.tcp.netty

import com.garvozo.omron.fins.client.tcp.FinsTcpHeader
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageCodec
import io.netty.handler.codec.DecoderException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class FinsTcpFrameCodec : ByteToMessageCodec<FinsTcpFrame>() {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    override fun encode(ctx: ChannelHandlerContext, frame: FinsTcpFrame, buffer: ByteBuf) {
        FinsTcpHeader.encode(frame.header, buffer)
        buffer.writeBytes(frame.frameBytes)

        // The codec takes ownership of the payload and releases it once it is copied.
        frame.frameBytes.release()
    }

    override fun decode(ctx: ChannelHandlerContext, buffer: ByteBuf, out: MutableList<Any>) {
        // getInt and getUnsignedInt peek without moving the reader index, so a partial frame is
        // left intact until more bytes arrive.
        if (buffer.readableBytes() >= 8) {
            val fins = buffer.getInt(buffer.readerIndex())

            require(fins == FinsTcpHeader.MAGIC_BYTES) { "expected 0x%x, got 0x%x".format(FinsTcpHeader.MAGIC_BYTES, fins) }

            val length = buffer.getUnsignedInt(buffer.readerIndex() + 4)

            if (length > 2024L - 4L) {
                throw DecoderException("invalid length: $length")
            }

            // For example, a length of 20 gives a 28-byte frame, counting the magic and the length
            // word.
            val totalLength = length.toInt() + 8

            if (buffer.readableBytes() >= totalLength) {
                val headerIndex = buffer.readerIndex()
                val header = FinsTcpHeader.decode(buffer)
                val headerLength = buffer.readerIndex() - headerIndex

                val remainingBytes = totalLength - headerLength
                // The retained slice shares this buffer's memory, so whoever receives the frame
                // must release it.
                val frameBytes = buffer.readRetainedSlice(remainingBytes)

                out.add(FinsTcpFrame(header, frameBytes))
            }
        }
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        logger.error("Exception caught, closing channel.", cause)
        ctx.close()
    }

}
