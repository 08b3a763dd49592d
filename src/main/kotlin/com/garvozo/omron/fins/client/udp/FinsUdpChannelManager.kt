package com.garvozo.omron.fins.client.udp

import com.google.common.collect.HashMultiset
import com.google.common.collect.Multiset
import com.garvozo.omron.fins.client.FinsUdpClientConfig
import com.garvozo.omron.fins.client.udp.netty.FinsUdpClientMultiplexingHandler
import io.netty.bootstrap.Bootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.socket.nio.NioDatagramChannel
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One datagram channel is shared per bind address; addresses counts bind calls, and the channel
 * closes on the last unbind. Binds and unbinds take turns under mutex, so concurrent clients of one
 * address never bootstrap it twice or miscount it.
 */
internal object FinsUdpChannelManager {

    private val addresses: Multiset<InetSocketAddress> = HashMultiset.create()
    private val channels = ConcurrentHashMap<InetSocketAddress, Channel>()
    private val mutex = Mutex()

    /**
     * A failed bootstrap throws before the count is incremented, so a failed bind needs no unbind.
     */
    suspend fun bind(config: FinsUdpClientConfig): Channel {
        val socketAddress = InetSocketAddress(config.bindAddress, config.bindPort.toInt())

        // every bind counts as one reference to the shared channel
        return mutex.withLock {
            (channels[socketAddress] ?: bootstrap0(config, socketAddress).also { channel ->
                channels[socketAddress] = channel
            }).also { addresses += socketAddress }
        }
    }

    suspend fun unbind(config: FinsUdpClientConfig) {
        val socketAddress = InetSocketAddress(config.bindAddress, config.bindPort.toInt())

        // remove returns the count before removal: 1 means this was the last reference; 0 (never
        // bound) closes nothing.
        mutex.withLock {
            if (addresses.remove(socketAddress, 1) == 1) {
                // Waits for the close to finish; a failed close is thrown from here.
                channels.remove(socketAddress)?.close()?.suspendingAwait()
            }
        }
    }

    private suspend fun bootstrap0(config: FinsUdpClientConfig, socketAddress: InetSocketAddress): Channel {
        val bootstrap = Bootstrap().apply {
            group(config.eventLoop)
            channel(NioDatagramChannel::class.java)
            // The socket of a closed channel is let go only on its event loop's next select, so
            // without this an unbind followed at once by a bind of the same address can fail.
            option(ChannelOption.SO_REUSEADDR, true)
            handler(object : ChannelInitializer<NioDatagramChannel>() {
                override fun initChannel(ch: NioDatagramChannel) {
                    ch.pipeline().addLast(
                        // handle multiplexing responses
                        FinsUdpClientMultiplexingHandler()
                    )
                }
            })
        }

        return bootstrap.bind(socketAddress).suspendingAwait().also {
            channels[socketAddress] = it
        }
    }

    /**
     * Resumes with the future's channel on success or throws its cause; a future that has already
     * completed notifies the listener at once.
     */
    private suspend fun ChannelFuture.suspendingAwait(): Channel = suspendCoroutine { cont ->
        addListener(object : ChannelFutureListener {
            override fun operationComplete(future: ChannelFuture) {
                if (future.isSuccess) {
                    cont.resume(future.channel())
                } else {
                    cont.resumeWithException(future.cause())
                }
            }
        })
    }

}
