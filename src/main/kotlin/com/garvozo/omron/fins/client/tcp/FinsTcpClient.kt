/*
 * Runs a FINS client over TCP, sending many commands over one Netty channel whose connection is
 * managed by a channel state machine. Each command takes a one-byte service ID from a pool of 256
 * and registers a deferred under that ID in the pending map. It then writes the frame and suspends
 * until the deferred completes. ResponseHandler completes the deferred whose ID matches the
 * response header's sid, while a wheel-timer timeout or a failed write completes it exceptionally.
 * The state machine calls FinsChannelActions to connect, disconnect and keep alive, and keep-alive
 * sends a CPU unit status read through the same sendCommand path.
 */
package com.garvozo.omron.fins.client.tcp

import com.digitalpetri.strictmachine.FsmContext
import com.digitalpetri.netty.fsm.ChannelActions
import com.digitalpetri.netty.fsm.ChannelFsmConfig
import com.digitalpetri.netty.fsm.ChannelFsmFactory
import com.digitalpetri.netty.fsm.Event
import com.digitalpetri.netty.fsm.State
import com.garvozo.omron.fins.CpuUnitStatusReadCommand
import com.garvozo.omron.fins.FinsCommand
import com.garvozo.omron.fins.FinsCommandFrame
import com.garvozo.omron.fins.FinsHeader
import com.garvozo.omron.fins.FinsResponse
import com.garvozo.omron.fins.FinsResponseFrame
import com.garvozo.omron.fins.InformationControlField
import com.garvozo.omron.fins.client.FinsClient
import com.garvozo.omron.fins.client.FinsTcpClientConfig
import com.garvozo.omron.fins.client.tcp.netty.FinsTcpConnectionInitializer
import com.garvozo.omron.fins.client.tcp.netty.FinsTcpFrameCodec
import com.garvozo.omron.fins.util.toIntSaturated
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.PooledByteBufAllocator
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.logging.LogLevel
import io.netty.handler.logging.LoggingHandler
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.future.await
import kotlinx.coroutines.future.future
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class FinsTcpClient(private val config: FinsTcpClientConfig, private val coroutineScope: CoroutineScope) : FinsClient {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    private val fsmActions = FinsChannelActions(config)

    /**
     * maxIdle is converted to whole seconds and saturated to an Int, so a very long duration
     * cannot overflow the builder's int parameter.
     */
    private val fsmConfig = ChannelFsmConfig.newBuilder()
        .setLazy(config.lazy)
        .setPersistent(config.persistent)
        .setMaxIdleSeconds(config.maxIdle.seconds.toIntSaturated())
        .setChannelActions(fsmActions)
        .setExecutor(config.executor)
        .setScheduler(config.scheduler)
        .setLoggerName("com.garvozo.omron.fins.ChannelFsm")
        .build()

    private val channelFsm = ChannelFsmFactory.newChannelFsm(fsmConfig)

    /**
     * Whoever removes an entry first (response, timeout or write failure) is the only one to
     * complete its deferred, because the others get null from remove and do nothing.
     */
    private val pending = ConcurrentHashMap<UByte, CompletableDeferred<FinsResponse>>()
    /**
     * The capacity equals the number of possible one-byte IDs, so every offer in init succeeds and
     * at most 256 commands can wait for responses at once.
     */
    private val serviceIds = kotlinx.coroutines.channels.Channel<UByte>(256)

    init {
        (0u..255u).forEach { serviceIds.offer(it.toUByte()) }
    }

    override suspend fun connect(): Channel = channelFsm.connect().await()

    override suspend fun disconnect() {
        channelFsm.disconnect().await()
    }

    override suspend fun sendCommand(command: FinsCommand): FinsResponse {
        val channel = channelFsm.getChannel(false).await()
        // Suspends while all 256 IDs are in use and fails after requestTimeout; this happens
        // before anything is put in pending, so no entry or timer is left behind.
        val serviceId = nextServiceId()

        val finsHeader = FinsHeader(
            icf = InformationControlField(
                classification = InformationControlField.Classification.COMMAND,
                responseRequired = true
            ),
            dna = config.destinationNetwork,
            da1 = config.destinationNode,
            da2 = config.destinationUnit,
            sna = config.sourceNetwork,
            sa1 = config.sourceNode,
            sa2 = config.sourceUnit,
            sid = serviceId,
        )

        val responseFuture = CompletableDeferred<FinsResponse>()
        pending.put(serviceId, responseFuture)
        // If the response arrives first, remove returns null and this task does nothing;
        // otherwise, with a requestTimeout of 2 seconds, the caller gets "timed out after 2000ms".
        val pendingTimeout = config.wheelTimer.newTimeout({
            pending.remove(serviceId)?.completeExceptionally(TimeoutException("timed out after ${config.requestTimeout.toMillis()}ms"))
        }, config.requestTimeout.toMillis(), TimeUnit.MILLISECONDS)

        // Write FINS Command frame
        channel.writeAndFlush(FinsCommandFrame(header = finsHeader, command = command))
            .addListener {
                if (!it.isSuccess) {
                    pending.remove(serviceId)?.completeExceptionally(Exception("write failed", it.cause()))
                }
            }

        // The finally block runs on success, timeout, write failure or cancellation of the caller,
        // so the timer is always cancelled and the ID always goes back to the pool.
        try {
            return responseFuture.await()
        } finally {
            pendingTimeout.cancel()
            serviceIds.offer(serviceId)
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
     * Messages that are not FinsResponseFrame are ignored, and a response whose sid has no pending
     * entry is dropped. The deferred is completed on config.executor rather than on the channel's
     * event loop thread.
     */
    inner class ResponseHandler : ChannelInboundHandlerAdapter() {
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

    inner class FinsChannelActions(val config: FinsTcpClientConfig) : ChannelActions {
        /**
         * The returned future is passed to FinsTcpConnectionInitializer. This method completes it
         * only exceptionally, when the TCP connect itself fails.
         */
        override fun connect(ctx: FsmContext<State, Event>): CompletableFuture<Channel> {
            val future = CompletableFuture<Channel>()
            val bootstrap = Bootstrap()
                .group(config.eventLoop)
                .channel(NioSocketChannel::class.java)
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, config.connectTimeout.toMillis().toInt())
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(object : ChannelInitializer<SocketChannel>() {
                    override fun initChannel(ch: SocketChannel) {
                        // Inbound data passes the handlers in the order they are added, so
                        // ResponseHandler comes after the codec and the connection initializer.
                        ch.pipeline().addLast(
                            "fins-tcp-logging-handler",
                            LoggingHandler("com.garvozo.omron.fins.client.FinsTcpLoggingHandler", LogLevel.TRACE)
                        )
                        ch.pipeline().addLast("fins-tcp-frame-codec", FinsTcpFrameCodec())
                        ch.pipeline().addLast(
                            "fins-tcp-connection-initializer",
                            FinsTcpConnectionInitializer(config, future)
                        )
                        ch.pipeline().addLast("fins-response-handler", ResponseHandler())
                    }
                })
            // Binds a local address only when one is set and not empty. Port 0 lets the operating
            // system choose the local port.
            config.localAddress?.takeIf { it.isNotEmpty() }?.let {
                bootstrap.localAddress(config.localAddress, 0)
            }

            bootstrap.connect(config.hostname, config.port.toInt())
                .addListener {
                    if (!it.isSuccess) {
                        val cause = it.cause()
                        logger.debug("Connect failed: ${cause.message}", cause)
                        future.completeExceptionally(cause)
                    }
                }

            return future
        }

        override fun disconnect(
            ctx: FsmContext<State, Event>,
            channel: Channel
        ): CompletableFuture<Void> {
            val future = CompletableFuture<Void>()
            // The future completes with null whether or not the close succeeded, so disconnect
            // never fails.
            channel.close().addListener {
                future.complete(null)
            }
            return future
        }

        override fun keepAlive(
            ctx: FsmContext<State, Event>?,
            channel: Channel?
        ): CompletableFuture<Void?> {
            // Runs the status read as a coroutine in coroutineScope and maps its result to null. A
            // timeout or write failure in sendCommand fails the returned future.
            return coroutineScope.future { readCpuUnitStatus() }.thenApply { null }
        }

        /**
         * The response is only logged at debug level. The exchange itself is what exercises the
         * connection.
         */
        private suspend fun readCpuUnitStatus() {
            val response = sendCommand(CpuUnitStatusReadCommand)
            logger.debug("CPU Unit Status: $response")
        }
    }

}
