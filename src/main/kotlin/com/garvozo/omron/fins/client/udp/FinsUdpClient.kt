/*
 * Sends FINS commands to one configured remote node over UDP and pairs each reply with its request
 * through a one-byte service ID. `connect` binds a channel through the state machine and registers
 * this client with the pipeline's multiplexing handler. That handler is what passes inbound frames
 * to `onFrameReceived`. `sendCommand` takes an ID from a pool, parks a deferred under it, writes
 * the frame and suspends. The reply, the timer or a failed write completes the deferred, and the
 * ID then goes back to the pool.
 */
package com.garvozo.omron.fins.client.udp

import com.garvozo.omron.fins.FinsCommand
import com.garvozo.omron.fins.FinsCommandFrame
import com.garvozo.omron.fins.FinsHeader
import com.garvozo.omron.fins.FinsResponse
import com.garvozo.omron.fins.FinsResponseFrame
import com.garvozo.omron.fins.InformationControlField
import com.garvozo.omron.fins.client.FinsClient
import com.garvozo.omron.fins.client.FinsUdpClientConfig
import com.garvozo.omron.fins.client.udp.fsm.UdpChannelFsm
import com.garvozo.omron.fins.client.udp.netty.FinsUdpClientMultiplexingHandler
import io.netty.channel.socket.DatagramPacket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class FinsUdpClient(
    val config: FinsUdpClientConfig,
    val coroutineScope: CoroutineScope
) : FinsClient {

    private val fsm = UdpChannelFsm(config, coroutineScope)

    /**
     * Reply, timeout and write failure each remove the entry before completing it, so only the
     * first of them completes the deferred.
     */
    private val pending = ConcurrentHashMap<UByte, CompletableDeferred<FinsResponse>>()
    /**
     * Holds all 256 IDs (0 to 255), and the capacity of 256 lets every offer succeed. At most 256
     * requests can be in flight at once.
     */
    private val serviceIds by lazy {
        Channel<UByte>(256).apply {
            (0u..255u).forEach { offer(it.toUByte()) }
        }
    }

    private val remoteAddress by lazy {
        InetSocketAddress(config.remoteAddress, config.remotePort.toInt())
    }

    override suspend fun connect(): io.netty.channel.Channel {
        val channel = fsm.bind()

        // If registration throws, the channel is unbound again so a failed connect does not leave
        // it bound.
        try {
            channel.pipeline().get(FinsUdpClientMultiplexingHandler::class.java)
                ?.register(this)

            return channel
        } catch (e: Throwable) {
            fsm.unbind()
            throw e
        }
    }

    override suspend fun disconnect() {
        try {
            fsm.getChannel().pipeline()
                .get(FinsUdpClientMultiplexingHandler::class.java)
                ?.unregister(this)
        } catch (e: Throwable) {
            // unregistering is best-effort; the channel is unbound regardless
        } finally {
            fsm.unbind()
        }
    }

    override suspend fun sendCommand(command: FinsCommand): FinsResponse {
        val channel = getChannel()

        // Waits up to requestTimeout for a free ID; if all 256 stay in use that long, withTimeout
        // throws.
        val sid = nextServiceId()
        val header = FinsHeader(
            InformationControlField(
                InformationControlField.Classification.COMMAND,
                true
            ),
            dna = config.destinationNetwork,
            da1 = config.destinationNode,
            da2 = config.destinationUnit,
            sna = config.sourceNetwork,
            sa1 = config.sourceNode,
            sa2 = config.sourceUnit,
            sid = sid
        )

        val responseFuture = CompletableDeferred<FinsResponse>()

        // The entry is stored before the write so that a very fast reply still finds its deferred.
        pending[sid] = responseFuture
        // For a requestTimeout of 5000 ms, the waiting call fails with "timed out after 5000ms".
        val timeout = config.wheelTimer.newTimeout(
            {
                pending.remove(sid)
                    ?.completeExceptionally(TimeoutException("timed out after ${config.requestTimeout.toMillis()}ms"))
            },
            config.requestTimeout.toMillis(),
            TimeUnit.MILLISECONDS
        )

        val buf = channel.alloc().buffer()
        FinsCommandFrame.encode(FinsCommandFrame(header, command), buf)

        val packet = DatagramPacket(buf, remoteAddress)

        channel.writeAndFlush(packet)
            .addListener {
                if (!it.isSuccess) {
                    pending.remove(sid)
                        ?.completeExceptionally(Exception("write failed", it.cause()))
                }
            }

        // The finally block runs on success, failure or cancellation, so the timer is always
        // cancelled and the ID returned.
        return try {
            responseFuture.await()
        } finally {
            timeout.cancel()
            serviceIds.offer(sid)
        }
    }

    private suspend fun getChannel(): io.netty.channel.Channel = fsm.getChannel()

    private suspend fun nextServiceId(): UByte {
        return withTimeout(config.requestTimeout.toMillis()) {
            serviceIds.receive()
        }
    }

    override val status: String get() = fsm.state.toString()

    /**
     * Completion runs on the configured executor. A reply whose ID has no pending entry, such as
     * one arriving after its timeout, is dropped.
     */
    internal fun onFrameReceived(frame: FinsResponseFrame) {
        config.executor.execute {
            pending.remove(frame.header.sid)
                ?.complete(frame.response)
        }
    }

}
