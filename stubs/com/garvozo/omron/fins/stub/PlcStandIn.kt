/*
 * PLC STAND-IN. Not a PLC and not part of the library: a plain stand-in for the Omron PLC that the
 * clients and the example programs talk to, so that they can run and be tested on this machine.
 * It answers FINS/TCP (the node address exchange, then FRAME_SEND) and FINS/UDP on one host and
 * port, and does the real work of each command the library encodes against a memory of its own:
 * 32768 words an area, all zero at the start. An area code with bit 7 set is a word area (two
 * bytes an item); one with bit 7 clear is a bit area (one byte an item, 0 or 1), the bits of the
 * word area whose code has bit 7 set.
 *
 * Run alone: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=com.garvozo.omron.fins.stub.PlcStandInKt -Dexec.args="127.0.0.2 9600"
 */
package com.garvozo.omron.fins.stub

import com.garvozo.omron.fins.CpuUnitStatusReadCommand
import com.garvozo.omron.fins.CpuUnitStatusReadResponse
import com.garvozo.omron.fins.FinsCommand
import com.garvozo.omron.fins.FinsCommandFrame
import com.garvozo.omron.fins.FinsHeader
import com.garvozo.omron.fins.FinsResponse
import com.garvozo.omron.fins.FinsResponseFrame
import com.garvozo.omron.fins.InformationControlField
import com.garvozo.omron.fins.MemoryAreaFillCommand
import com.garvozo.omron.fins.MemoryAreaFillResponse
import com.garvozo.omron.fins.MemoryAreaReadCommand
import com.garvozo.omron.fins.MemoryAreaReadResponse
import com.garvozo.omron.fins.MemoryAreaTransferCommand
import com.garvozo.omron.fins.MemoryAreaTransferResponse
import com.garvozo.omron.fins.MemoryAreaWriteCommand
import com.garvozo.omron.fins.MemoryAreaWriteResponse
import com.garvozo.omron.fins.MemoryLocation
import com.garvozo.omron.fins.MultipleMemoryAreaReadCommand
import com.garvozo.omron.fins.MultipleMemoryAreaReadResponse
import com.garvozo.omron.fins.OperatingMode
import com.garvozo.omron.fins.ResponseCode
import com.garvozo.omron.fins.RunCommand
import com.garvozo.omron.fins.RunResponse
import com.garvozo.omron.fins.StopCommand
import com.garvozo.omron.fins.StopResponse
import com.garvozo.omron.fins.client.tcp.FinsTcpCommands
import com.garvozo.omron.fins.client.tcp.FinsTcpHeader
import com.garvozo.omron.fins.client.tcp.netty.FinsTcpFrame
import com.garvozo.omron.fins.client.tcp.netty.FinsTcpFrameCodec
import io.netty.bootstrap.Bootstrap
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelInitializer
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.DatagramPacket
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioDatagramChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

private const val WORDS = 0x8000
private val OK = ResponseCode(false, 0x00u, false, false, 0x00u)
private val ADDRESS_RANGE_EXCEEDED = ResponseCode(false, 0x11u, false, false, 0x04u)

class PlcStandIn(host: String = "127.0.0.2", port: Int = 9600, private val nodeAddress: UInt = 1u) : AutoCloseable {

    /** Every command served, in order. */
    val served: MutableList<FinsCommand> = CopyOnWriteArrayList()

    private val memory = HashMap<Int, IntArray>()
    private var mode = OperatingMode.PROGRAM
    private val nextClientNode = AtomicInteger(nodeAddress.toInt() + 1)

    private val group = NioEventLoopGroup(1)

    private val tcp: Channel = ServerBootstrap().group(group).channel(NioServerSocketChannel::class.java)
        .childHandler(object : ChannelInitializer<SocketChannel>() {
            override fun initChannel(ch: SocketChannel) {
                ch.pipeline().addLast(FinsTcpFrameCodec(), TcpSession())
            }
        })
        .bind(host, port).sync().channel()

    private val udp: Channel = Bootstrap().group(group).channel(NioDatagramChannel::class.java)
        .handler(object : SimpleChannelInboundHandler<DatagramPacket>() {
            override fun channelRead0(ctx: ChannelHandlerContext, packet: DatagramPacket) {
                ctx.writeAndFlush(DatagramPacket(serve(ctx, packet.content()), packet.sender()))
            }
        })
        .bind(host, port).sync().channel()

    private inner class TcpSession : ChannelInboundHandlerAdapter() {
        override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
            val frame = msg as FinsTcpFrame
            try {
                when (frame.header.command) {
                    FinsTcpCommands.NODE_ADDRESS_DATA_SEND_CLIENT.toUInt() -> {
                        // a client that sends node 0 is given a free one
                        val client = frame.header.clientNodeAddress!!.takeIf { it != 0u }
                            ?: nextClientNode.getAndIncrement().toUInt()
                        val command = FinsTcpCommands.NODE_ADDRESS_DATA_SEND_SERVER.toUInt()
                        ctx.writeAndFlush(FinsTcpFrame(FinsTcpHeader(16u, command, 0u, client, nodeAddress)))
                    }
                    FinsTcpCommands.FRAME_SEND.toUInt() -> {
                        val response = serve(ctx, frame.frameBytes)
                        val header = FinsTcpHeader(8u + response.readableBytes().toUInt(), frame.header.command, 0u)
                        ctx.writeAndFlush(FinsTcpFrame(header, response))
                    }
                }
            } finally {
                frame.frameBytes.release()
            }
        }
    }

    /** Decodes one command frame and encodes its response frame, addressed back to the sender. */
    private fun serve(ctx: ChannelHandlerContext, bytes: ByteBuf): ByteBuf {
        val request = FinsCommandFrame.decode(bytes)
        val h = request.header
        val header = FinsHeader(
            InformationControlField(InformationControlField.Classification.RESPONSE, true),
            dna = h.sna, da1 = h.sa1, da2 = h.sa2, sna = h.dna, sa1 = h.da1, sa2 = h.da2, sid = h.sid
        )
        served += request.command
        return ctx.alloc().buffer().also { FinsResponseFrame.encode(FinsResponseFrame(header, respond(request.command)), it) }
    }

    @Synchronized
    private fun respond(command: FinsCommand): FinsResponse {
        val accessed = when (command) {
            is MemoryAreaReadCommand -> listOf(command.location to command.numberOfItems.toInt())
            is MemoryAreaWriteCommand -> listOf(command.location to command.numberOfItems.toInt())
            is MemoryAreaFillCommand -> listOf(command.location to command.numberOfItems.toInt())
            is MultipleMemoryAreaReadCommand -> command.locations.map { it to 1 }
            is MemoryAreaTransferCommand ->
                listOf(command.source, command.destination).map { it to command.numberOfItems.toInt() }
            else -> emptyList()
        }
        // an access past the end of memory is refused whole: nothing is read or written
        val code = if (accessed.all { (at, items) -> first(at) + items <= size(at) }) OK else ADDRESS_RANGE_EXCEEDED
        val done = code == OK
        return when (command) {
            is MemoryAreaReadCommand -> MemoryAreaReadResponse(
                code,
                if (done) toBytes(command.location, load(command.location, command.numberOfItems.toInt())) else ByteArray(0)
            )
            is MemoryAreaWriteCommand -> {
                if (done) store(command.location, fromBytes(command.location, command.data, command.numberOfItems.toInt()))
                MemoryAreaWriteResponse(code)
            }
            is MemoryAreaFillCommand -> {
                if (done) store(command.location, IntArray(command.numberOfItems.toInt()) { command.data.toInt() })
                MemoryAreaFillResponse(code)
            }
            is MultipleMemoryAreaReadCommand -> MultipleMemoryAreaReadResponse(
                code,
                // each item is its area code, then its word or bit
                if (done) command.locations.fold(ByteArray(0)) { data, at -> data + at.areaCode.toByte() + toBytes(at, load(at, 1)) }
                else ByteArray(0)
            )
            is MemoryAreaTransferCommand -> {
                if (done) store(command.destination, load(command.source, command.numberOfItems.toInt()))
                MemoryAreaTransferResponse(code)
            }
            is RunCommand -> RunResponse(OK).also { mode = command.mode }
            StopCommand -> StopResponse(OK).also { mode = OperatingMode.PROGRAM }
            CpuUnitStatusReadCommand -> CpuUnitStatusReadResponse(
                OK, if (mode == OperatingMode.PROGRAM) 0x00u else 0x01u, mode, 0u, 0u, 0u, 0u, ""
            )
        }
    }

    private fun isBitArea(at: MemoryLocation) = at.areaCode.toInt() and 0x80 == 0

    private fun words(at: MemoryLocation) = memory.getOrPut(at.areaCode.toInt() or 0x80) { IntArray(WORDS) }

    /** The index of the first item: a bit number in a bit area, a word number in a word area. */
    private fun first(at: MemoryLocation) =
        if (isBitArea(at)) at.wordAddress.toInt() * 16 + at.bitAddress.toInt() else at.wordAddress.toInt()

    private fun size(at: MemoryLocation) = if (isBitArea(at)) WORDS * 16 else WORDS

    private fun load(at: MemoryLocation, items: Int): IntArray {
        val words = words(at)
        val first = first(at)
        return IntArray(items) { i ->
            if (isBitArea(at)) words[(first + i) / 16] shr ((first + i) % 16) and 1 else words[first + i]
        }
    }

    private fun store(at: MemoryLocation, values: IntArray) {
        val words = words(at)
        val first = first(at)
        values.forEachIndexed { i, value ->
            if (isBitArea(at)) {
                val bit = 1 shl ((first + i) % 16)
                val word = (first + i) / 16
                words[word] = if (value and 1 == 1) words[word] or bit else words[word] and bit.inv()
            } else {
                words[first + i] = value and 0xFFFF
            }
        }
    }

    private fun toBytes(at: MemoryLocation, values: IntArray): ByteArray =
        if (isBitArea(at)) ByteArray(values.size) { values[it].toByte() }
        else ByteArray(values.size * 2) { (values[it / 2] shr (if (it % 2 == 0) 8 else 0)).toByte() }

    private fun fromBytes(at: MemoryLocation, bytes: ByteArray, items: Int): IntArray =
        if (isBitArea(at)) IntArray(items) { bytes[it].toInt() }
        else IntArray(items) { (bytes[2 * it].toInt() and 0xFF shl 8) or (bytes[2 * it + 1].toInt() and 0xFF) }

    fun awaitClose() {
        tcp.closeFuture().sync()
    }

    override fun close() {
        tcp.close().sync()
        udp.close().sync()
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).sync()
    }
}

/** Arguments: host (default 127.0.0.2), port (default 9600). */
fun main(args: Array<String>) {
    val host = args.getOrElse(0) { "127.0.0.2" }
    val port = args.getOrElse(1) { "9600" }.toInt()
    val standIn = PlcStandIn(host, port)
    println("PLC stand-in listening on $host:$port (FINS/TCP and FINS/UDP)")
    standIn.awaitClose()
}
