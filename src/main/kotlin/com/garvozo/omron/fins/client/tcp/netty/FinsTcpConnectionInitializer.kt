/*
 * Runs the FINS/TCP node-address handshake when the connection starts, then hands the channel to
 * the command frame codec. When the channel becomes active, the handler sends the configured
 * source node. A server reply that carries both addresses replaces this handler with
 * FinsTcpClientCommandFrameCodec and completes the handshake future with the channel. An error
 * code, an unexpected command, an exception or an early disconnect fails the future, and any
 * completion after the first has no effect.
 */
package com.garvozo.omron.fins.client.tcp.netty

import com.garvozo.omron.fins.client.FinsTcpClientConfig
import com.garvozo.omron.fins.client.tcp.FinsTcpCommands
import com.garvozo.omron.fins.client.tcp.FinsTcpErrors
import com.garvozo.omron.fins.client.tcp.FinsTcpHeader
import io.netty.channel.Channel
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.DecoderException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.CompletableFuture

/** ChannelInboundHandler that sends/recvs the FINS/TCP initialization messages. */
internal class FinsTcpConnectionInitializer(
  private val config: FinsTcpClientConfig,
  private val handshake: CompletableFuture<Channel>,
) : ChannelInboundHandlerAdapter() {

  private val logger: Logger = LoggerFactory.getLogger(javaClass)

  override fun channelActive(ctx: ChannelHandlerContext) {
    super.channelActive(ctx)

    // 12 is the three 4-byte fields that follow the length field.
    val header =
      FinsTcpHeader(
        length = 12u,
        command = FinsTcpCommands.NODE_ADDRESS_DATA_SEND_CLIENT.toUInt(),
        errorCode = 0u,
        clientNodeAddress = config.sourceNode.toUInt(),
      )

    ctx.channel().writeAndFlush(FinsTcpFrame(header))
  }

  override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
    if (msg !is FinsTcpFrame) throw DecoderException("expected FinsTcpFrame, got $msg")

    try {
      when (msg.header.command) {
        FinsTcpCommands.NODE_ADDRESS_DATA_SEND_SERVER.toUInt() -> {
          msg.header.apply {
            // A non-zero code fails the handshake; for example, 0x20 produces "error: [0x20] all
            // connections are in use".
            if (errorCode != 0u) {
              val errorMessage = FinsTcpErrors.lookup(errorCode)
              throw DecoderException("error: [${"0x%02x".format(errorCode.toInt())}] $errorMessage")
            }

            val clientNodeAddress =
              clientNodeAddress ?: throw DecoderException("client node address not specified")
            val serverNodeAddress =
              serverNodeAddress ?: throw DecoderException("server node address not specified")

            logger.debug(
              "remote=${ctx.channel().remoteAddress()}, clientNodeAddress=$clientNodeAddress, " +
                "serverNodeAddress=$serverNodeAddress"
            )

            // The codec is built from the address the server returned, not from config.sourceNode,
            // so later command frames carry the server's value in sa1.
            ctx.pipeline().apply {
              replace(
                this@FinsTcpConnectionInitializer,
                "fins-tcp-command-frame-codec",
                FinsTcpClientCommandFrameCodec(clientNodeAddress),
              )
            }

            // The future completes after the pipeline swap, so a caller resuming on it finds the
            // codec already installed.
            handshake.complete(ctx.channel())
          }
        }
        // This case is only logged, and the handshake future stays incomplete until the channel
        // closes or another reply arrives.
        FinsTcpCommands.CONNECTION_CONFIRMATION.toUInt() -> {
          logger.warn(
            "client IP address / FINS node address combo already in use: {} / {}",
            ctx.channel().localAddress(),
            config.sourceNode,
          )
        }
        else ->
          throw DecoderException(
            "unexpected command: " + "0x%02x".format(msg.header.command.toInt())
          )
      }
    } finally {
      // Every branch releases the frame's bytes here, including the branches that throw.
      msg.frameBytes.release()
    }
  }

  override fun channelInactive(ctx: ChannelHandlerContext) {
    // This has no effect if the handshake has already succeeded or failed.
    handshake.completeExceptionally(Exception("connection closed before initialization completed"))
    super.channelInactive(ctx)
  }

  override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
    logger.error("Exception caught, closing channel.", cause)
    ctx.close()
    // Passes the original cause to anyone waiting on the handshake.
    handshake.completeExceptionally(cause)
  }
}
