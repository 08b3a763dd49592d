/*
 * Converts between FINS command/response frames and FINS/TCP frames once the handshake is done.
 * Each outbound command frame is serialized into a new buffer, with its source node rewritten to
 * the address the server assigned, and is wrapped under a FRAME_SEND header. Inbound FRAME_SEND
 * frames decode to response frames. Error notifications and other commands raise DecoderException,
 * which exceptionCaught handles by closing the channel.
 */
package com.garvozo.omron.fins.client.tcp.netty

import com.garvozo.omron.fins.FinsCommandFrame
import com.garvozo.omron.fins.FinsResponseFrame
import com.garvozo.omron.fins.client.tcp.FinsTcpCommands
import com.garvozo.omron.fins.client.tcp.FinsTcpErrors
import com.garvozo.omron.fins.client.tcp.FinsTcpHeader
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.DecoderException
import io.netty.handler.codec.MessageToMessageCodec
import io.netty.util.ReferenceCountUtil
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class FinsTcpClientCommandFrameCodec(private val clientNodeAddress: UInt) :
  MessageToMessageCodec<FinsTcpFrame, FinsCommandFrame>() {

  private val logger: Logger = LoggerFactory.getLogger(javaClass)

  override fun encode(
    ctx: ChannelHandlerContext,
    commandFrame: FinsCommandFrame,
    out: MutableList<Any>,
  ) {
    // This buffer is handed on inside the outgoing FinsTcpFrame instead of being released here.
    val buf = ctx.alloc().buffer()

    // if the SA1 of the command frame doesn't match the clientNodeAddress, modify the command frame
    // before encoding it.
    val configuredNodeAddress = commandFrame.header.sa1.toUInt()

    // Example: a frame built with sa1 0, sent on a connection that was assigned node 5, is encoded
    // from a copy with sa1 5, and the caller's frame is left unchanged.
    if (configuredNodeAddress != clientNodeAddress) {
      val modifiedCommandFrame =
        commandFrame.copy(
          header = commandFrame.header.copy(sa1 = clientNodeAddress.toUByte()),
        )

      FinsCommandFrame.encode(modifiedCommandFrame, buf)
    } else {
      FinsCommandFrame.encode(commandFrame, buf)
    }

    // The 8 covers the command and error-code fields, so a 20-byte command frame gives a length of
    // 28.
    val header =
      FinsTcpHeader(
        length = 8u + buf.readableBytes().toUInt(),
        command = FinsTcpCommands.FRAME_SEND.toUInt(),
        errorCode = 0u,
      )

    out.add(FinsTcpFrame(header, buf))
  }

  override fun decode(ctx: ChannelHandlerContext, frame: FinsTcpFrame, out: MutableList<Any>) {
    try {
      when (frame.header.command) {
        FinsTcpCommands.FRAME_SEND.toUInt() -> {
          val frameBytes = frame.frameBytes
          val responseFrame = FinsResponseFrame.decode(frameBytes)
          out.add(responseFrame)
        }
        FinsTcpCommands.FRAME_SEND_ERROR_NOTIFICATION.toUInt() -> {
          throw DecoderException(
            "error notification: " + FinsTcpErrors.lookup(frame.header.errorCode)
          )
        }
        else -> throw DecoderException("unexpected command: ${frame.header.command}")
      }
    } finally {
      // This runs whether decoding succeeds or throws, so the payload buffer is released on every
      // path.
      ReferenceCountUtil.safeRelease(frame.frameBytes)
    }
  }

  override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
    logger.error("Exception caught, closing channel.", cause)
    ctx.close()
  }
}
