/*
 * Drives FinsTcpFrameCodec and FinsTcpConnectionInitializer in an EmbeddedChannel with no socket:
 * the initializer sends the client node address, the test plays the server's reply, and the
 * handshake future completes with the channel or fails. Once the exchange is done, outbound FINS
 * frames are wrapped as FRAME_SEND and inbound frames are reassembled and decoded. An error
 * notification closes the channel.
 */
package com.garvozo.omron.fins.client.tcp.netty

import com.garvozo.omron.fins.FinsCommandFrame
import com.garvozo.omron.fins.FinsHeader
import com.garvozo.omron.fins.FinsResponseFrame
import com.garvozo.omron.fins.InformationControlField
import com.garvozo.omron.fins.StopCommand
import com.garvozo.omron.fins.StopResponse
import com.garvozo.omron.fins.client.tcpConfig
import com.garvozo.omron.fins.wire
import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufUtil
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.handler.codec.DecoderException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FinsTcpHandshakeTest {
    private val config = tcpConfig().copy(sourceNode = 22u)
    private val handshake = CompletableFuture<Channel>()
    private val channel = EmbeddedChannel(FinsTcpFrameCodec(), FinsTcpConnectionInitializer(config, handshake))

    /**
     * Reads the next written buffer as hex and then releases it, because a buffer taken off the
     * channel is the test's to free.
     */
    private fun outbound(): String = channel.readOutbound<ByteBuf>().let { ByteBufUtil.hexDump(it).also { _ -> it.release() } }

    /**
     * A server reply of length 16, command 1 and the given error code, carrying client node 0x23
     * and server node 1.
     */
    private fun reply(errorCode: Int) =
        channel.writeInbound(Unpooled.wrappedBuffer(wire("46494e53 00000010 00000001 %08x 00000023 00000001".format(errorCode))))

    @Test
    fun `the node address exchange completes and frames then travel as FRAME_SEND`() {
        // Length 12, command 0, error code 0, then the configured source node 22 (0x16).
        assertEquals("46494e53" + "0000000c" + "00000000" + "00000000" + "00000016", outbound())
        reply(0)
        assertEquals(channel, handshake.getNow(null))

        val header = FinsHeader(
            InformationControlField(InformationControlField.Classification.COMMAND, true),
            dna = 0u, da1 = 1u, da2 = 0u, sna = 0u, sa1 = 22u, sa2 = 0u, sid = 9u
        )
        // The length 0x16 is 22: 8 bytes of command and error code, the 10-byte FINS header and
        // the 4 command bytes.
        channel.writeOutbound(FinsCommandFrame(header, StopCommand))
        // the client node address assigned by the server (0x23) replaces SA1
        assertEquals("46494e53" + "00000016" + "00000002" + "00000000" + "80000200010000230009" + "0402ffff", outbound())

        // a frame that arrives in two parts is decoded once it is whole
        val response = wire("46494e53 00000016 00000002 00000000 c0000200230000010009 0402 0000")
        // The first 11 bytes do not even complete the 16-byte TCP header, so nothing is decoded
        // yet.
        assertFalse(channel.writeInbound(Unpooled.wrappedBuffer(response, 0, 11)))
        assertNull(channel.readInbound<Any>())
        channel.writeInbound(Unpooled.wrappedBuffer(response, 11, response.size - 11))
        val frame = channel.readInbound<FinsResponseFrame>()
        // The response keeps the command's service id 9.
        assertEquals(9u.toUByte(), frame.header.sid)
        assertIs<StopResponse>(frame.response)

        // an error notification closes the channel
        channel.writeInbound(Unpooled.wrappedBuffer(wire("46494e53 00000008 00000003 00000002")))
        assertFalse(channel.isOpen)
    }

    @Test
    fun `a server error code fails the exchange with its text`() {
        outbound()
        // Error code 0x21 is one that the initializer turns into text.
        reply(0x21)
        val failure = runCatching { handshake.get() }.exceptionOrNull()
        assertIs<ExecutionException>(failure)
        assertIs<DecoderException>(failure.cause)
        assertTrue(failure.cause!!.message!!.contains("the specified node is already connected"), failure.cause!!.message)
        // A failed exchange also closes the channel.
        assertFalse(channel.isOpen)
    }
}
