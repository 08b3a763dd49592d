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
import io.netty.util.Timeout

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

class FinsUdpClient(val config: FinsUdpClientConfig) : FinsClient {

    private val fsm = UdpChannelFsm(config)

    // requests awaiting a response, keyed by service id.
    private val pending = ConcurrentHashMap<UByte, CompletableDeferred<FinsResponse>>()

    // pool of service ids that are free to use.
    private val serviceIds by lazy {
        createServiceIds()
    }

    // resolved once, on first use.
    private val remoteAddress by lazy {
        InetSocketAddress(config.remoteAddress, config.remotePort.toInt())
    }

    override suspend fun connect(): io.netty.channel.Channel {

        val channel = fsm.bind()

        // register with the multiplexing handler, if the pipeline has one.
        // make sure and listen for failures so we can roll back the channel bind.
        try {
            channel.pipeline().get(FinsUdpClientMultiplexingHandler::class.java)?.register(this)
        } catch (t: Throwable) {
            // the bind is rolled back before rethrowing, so a failed connect leaves nothing bound.
            fsm.unbind()
            throw t
        }

        return channel
    }

    override suspend fun disconnect() {

        // check the expected channel to see if it's got the multiplexer.
        try {
            fsm.getChannel().pipeline().get(FinsUdpClientMultiplexingHandler::class.java)?.unregister(this)
        } catch (t: Throwable) {
            // failures here don't stop the unbind below.
        }

        fsm.unbind()
    }

    override suspend fun sendCommand(command: FinsCommand): FinsResponse {

        val channel = getChannel()

        val sid = nextServiceId()

        val header = FinsHeader(
            icf = InformationControlField(InformationControlField.Classification.COMMAND, true),
            dna = config.destinationNetwork,
            da1 = config.destinationNode,
            da2 = config.destinationUnit,
            sna = config.sourceNetwork,
            sa1 = config.sourceNode,
            sa2 = config.sourceUnit,
            sid = sid
        )

        val response = CompletableDeferred<FinsResponse>()
        // registered before the write so a response that arrives right after the send still finds
        // its deferred.
        pending[sid] = response

        // the timer, the write listener and onFrameReceived all remove the entry before completing
        // it, so only the first of them settles the request and the others see null.
        val timeout: Timeout = config.wheelTimer.newTimeout({
            pending.remove(sid)?.completeExceptionally(
                TimeoutException("timed out after ${config.requestTimeout.toMillis()}ms")
            )
        }, config.requestTimeout.toMillis(), TimeUnit.MILLISECONDS)

        val buf = channel.alloc().buffer()
        FinsCommandFrame.encode(FinsCommandFrame(header, command), buf)
        val packet = DatagramPacket(buf, remoteAddress)

        channel.writeAndFlush(packet).addListener { future ->
            if (!future.isSuccess) {
                pending.remove(sid)?.completeExceptionally(Exception("write failed", future.cause()))
            }
        }


        // the finally runs on response, timeout, write failure or cancellation, so the timer is
        // always cancelled and the id always goes back to the pool.
        return try {
            response.await()
        } finally {
            timeout.cancel()
            // put that ID back in the queue so it can be reused.
            serviceIds.offer(sid)
        }
    }

    override fun getStatus() = fsm.state.toString()

    /** the channel bound by the state machine. */
    private suspend fun getChannel() = fsm.getChannel()

    /** waits up to the request timeout for a free service id. */
    private suspend fun nextServiceId(): UByte = withTimeout(config.requestTimeout.toMillis()) {
        serviceIds.receive()
    }

    /**
     * complete the pending request that matches the service id of the received frame.
     */
    internal fun onFrameReceived(frame: FinsResponseFrame) = config.executor.execute {
        // runs on the configured executor rather than the caller's thread; a frame whose id is no
        // longer pending is dropped.
        pending.remove(frame.header.sid)?.complete(frame.response)
    }
}
