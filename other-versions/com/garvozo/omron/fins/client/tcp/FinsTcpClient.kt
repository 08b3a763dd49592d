/*
 * Sends FINS commands over a TCP connection run by a netty channel state machine and matches each
 * response to its caller by service id. sendCommand takes a free id from a pool of 256, stores a
 * deferred result under that id in a shared map, writes the frame and waits. The result is
 * completed by whichever comes first: the inbound ResponseHandler, a wheel-timer timeout or a
 * failed write. The id goes back to the pool when the wait ends. FinsChannelActions gives the
 * state machine its connect, disconnect and keep-alive steps.
 */
package com.garvozo.omron.fins.client.tcp

import com.digitalpetri.netty.fsm.ChannelActions
import com.digitalpetri.netty.fsm.ChannelFsm
import com.digitalpetri.netty.fsm.ChannelFsmConfig
import com.digitalpetri.netty.fsm.ChannelFsmFactory
import com.digitalpetri.netty.fsm.Event
import com.digitalpetri.netty.fsm.State
import com.digitalpetri.strictmachine.FsmContext
import com.garvozo.omron.fins.CpuUnitStatusReadCommand
import com.garvozo.omron.fins.FinsCommand
import com.garvozo.omron.fins.FinsCommandFrame
import com.garvozo.omron.fins.FinsHeader
import com.garvozo.omron.fins.FinsResponse
import com.garvozo.omron.fins.FinsResponseFrame
import com.garvozo.omron.fins.InformationControlField
import com.garvozo.omron.fins.InformationControlField.Companion.Classification
import com.garvozo.omron.fins.client.FinsClient
import com.garvozo.omron.fins.client.FinsTcpClientConfig
import com.garvozo.omron.fins.client.tcp.netty.FinsTcpConnectionInitializer
import com.garvozo.omron.fins.client.tcp.netty.FinsTcpFrameCodec
import com.garvozo.omron.fins.util.toIntSaturated
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.PooledByteBufAllocator
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.future.future
import kotlinx.coroutines.withTimeout
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * TCP client.
 */
class FinsTcpClient internal constructor(private val config: FinsTcpClientConfig) : FinsClient {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    private val fsmActions: FinsChannelActions = FinsChannelActions(config)

    /**
     * maxIdle is converted to whole seconds with toIntSaturated, since the state machine config
     * takes an Int.
     */
    private val fsmConfig: ChannelFsmConfig = ChannelFsmConfig.newBuilder()
        .setLazy(config.lazy)
        .setPersistent(config.persistent)
        .setMaxIdleSeconds(config.maxIdle.seconds.toIntSaturated())
        .setChannelActions(fsmActions)
        .setExecutor(config.executor)
        .setScheduler(config.scheduler)
        .setLoggerName("com.garvozo.omron.fins.ChannelFsm")
        .build()

    private val channelFsm: ChannelFsm = ChannelFsmFactory.newChannelFsm(fsmConfig)

    /**
     * Each in-flight request has one entry here. Every completer uses remove() first, so only the
     * first of response, timeout or write failure completes the deferred; later ones find null and
     * do nothing.
     */
    private val pending = ConcurrentHashMap<UByte, CompletableDeferred<FinsResponse>>()
    /**
     * The capacity of 256 covers every UByte value, so the init loop's offers all fit. At most 256
     * requests can be in flight at once.
     */
    private val serviceIds = Channel<UByte>(256)

    init {
        // every possible service id starts out free
        for (i in 0u..255u) serviceIds.offer(i.toUByte())
    }

    override suspend fun connect(): io.netty.channel.Channel = channelFsm.connect().await()

    override suspend fun disconnect() {
        channelFsm.disconnect().await()
    }

    override suspend fun sendCommand(command: FinsCommand): FinsResponse {
        val channel = channelFsm.getChannel(false).await()

        // If all 256 ids are in use, this waits up to requestTimeout for one to come back. After
        // that withTimeout throws a TimeoutCancellationException and nothing has been sent.
        val sid = nextServiceId()

        val header = FinsHeader(
            InformationControlField(Classification.COMMAND, true),
            dna = config.destinationNetwork,
            da1 = config.destinationNode,
            da2 = config.destinationUnit,
            sna = config.sourceNetwork,
            sa1 = config.sourceNode,
            sa2 = config.sourceUnit,
            sid = sid
        )

        val deferredResponse = CompletableDeferred<FinsResponse>()

        // The entry is registered before the write, so a response that arrives quickly still finds
        // its caller.
        pending[sid] = deferredResponse

        // The timer fires after requestTimeout milliseconds, for example 5000. It fails the caller
        // only if the entry is still pending.
        val timeout = config.wheelTimer.newTimeout(
            {
                pending
                    .remove(sid)
                    ?.completeExceptionally(
                        TimeoutException("timed out after ${config.requestTimeout.toMillis()}ms")
                    )
            },
            config.requestTimeout.toMillis(),
            TimeUnit.MILLISECONDS
        )

        // Only a failed write is handled here. A successful write leaves the response or the timer
        // to finish the request.
        channel.writeAndFlush(FinsCommandFrame(header, command)).addListener {
            if (!it.isSuccess) {
                pending
                    .remove(sid)
                    ?.completeExceptionally(Exception("write failed", it.cause()))
            }
        }

        try {
            return deferredResponse.await()
        } finally {
            timeout.cancel()
            serviceIds.offer(sid)
        }
    }

    override val status: String
        get() = channelFsm.state.toString()

    private suspend fun nextServiceId(): UByte {
        return withTimeout(config.requestTimeout.toMillis()) {
            serviceIds.receive()
        }
    }

    /**
     * Completion is handed to config.executor instead of running on the channel's I/O thread. A
     * frame whose sid has no pending entry, for example one that already timed out, is dropped.
     * Messages that are not FinsResponseFrame are ignored and not passed further down the
     * pipeline.
     */
    internal inner class ResponseHandler : ChannelInboundHandlerAdapter() {

        override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
            if (msg is FinsResponseFrame) {
                val header = msg.header
                val response = msg.response

                config.executor.execute {
                    pending.remove(header.sid)?.complete(response)
                }
            }
        }
    }

    private inner class FinsChannelActions(val config: FinsTcpClientConfig) : ChannelActions {

        /**
         * The returned future succeeds only through FinsTcpConnectionInitializer. This method
         * completes it only with the cause of a failed TCP connect.
         */
        override fun connect(ctx: FsmContext<State, Event>): CompletableFuture<io.netty.channel.Channel> {
            val future = CompletableFuture<io.netty.channel.Channel>()

            val bootstrap = Bootstrap()
                .group(config.eventLoop)
                .channel(NioSocketChannel::class.java)
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, config.connectTimeout.toMillis().toInt())
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(object : ChannelInitializer<SocketChannel>() {
                    override fun initChannel(channel: SocketChannel) {
                        // The initializer completes the future once the node address exchange is
                        // done and swaps itself for the command frame codec.
                        channel.pipeline().addLast(FinsTcpFrameCodec(), FinsTcpConnectionInitializer(config, future))
                        channel.pipeline().addLast(ResponseHandler())
                    }
                })

            // A local address is bound only when one is configured and non-blank. Port 0 lets the
            // system choose the local port.
            config.localAddress?.takeIf { it.isNotEmpty() }?.let {
                bootstrap.localAddress(it, 0)
            }

            // The mask keeps the low 16 bits, so a value of 65536 + 9600 becomes 9600.
            val connectFuture = bootstrap.connect(config.hostname, config.port.toInt() and 0xFFFF)

            connectFuture.addListener { f ->
                if (!f.isSuccess) {
                    val cause = f.cause()
                    logger.debug("Connect failed: ${cause.message}", cause)
                    future.completeExceptionally(cause)
                }
            }

            return future
        }

        override fun disconnect(ctx: FsmContext<State, Event>, channel: io.netty.channel.Channel): CompletableFuture<Void> {
            val future = CompletableFuture<Void>()

            // The future completes whether or not the close succeeds.
            channel.close().addListener { future.complete(null) }

            return future
        }

        /**
         * The keep-alive takes the normal sendCommand path, so it uses a service id and the
         * request timeout like any other command. Its result is discarded, and an exception fails
         * the returned future.
         */
        override fun keepAlive(ctx: FsmContext<State, Event>?, channel: io.netty.channel.Channel?): CompletableFuture<Void> {
            return GlobalScope.future { readCpuUnitStatus() }
                .thenApply { null }
        }

        private suspend fun readCpuUnitStatus() {
            val response = sendCommand(CpuUnitStatusReadCommand)
            logger.debug("CPU Unit Status: $response")
        }
    }

}
