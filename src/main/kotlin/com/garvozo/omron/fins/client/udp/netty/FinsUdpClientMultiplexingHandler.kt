/*
 * Routes inbound FINS UDP responses arriving on one Netty channel to the registered client they
 * belong to. Each datagram is decoded and keyed by its addresses, swapped into the client's point
 * of view. The frame is then handed to the matching client's onFrameReceived. Frames with no
 * matching client, and messages that are not datagrams, are logged and dropped. A concurrent map
 * is shared by register, unregister and channelRead.
 */
package com.garvozo.omron.fins.client.udp.netty

import com.garvozo.omron.fins.FinsResponseFrame
import com.garvozo.omron.fins.client.udp.FinsUdpClient
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.socket.DatagramPacket
import io.netty.util.ReferenceCountUtil
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory

internal class FinsUdpClientMultiplexingHandler : ChannelInboundHandlerAdapter() {

    private val logger = LoggerFactory.getLogger(javaClass)

    private val clients = ConcurrentHashMap<ClientKey, FinsUdpClient>()

    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        if (msg is DatagramPacket) {
            val buffer = msg.content()

            try {
                val frame = FinsResponseFrame.decode(buffer)

                // A response's destination is the client's source, and vice versa.
                val clientKey = ClientKey(
                    Triple(frame.header.dna, frame.header.da1, frame.header.da2),
                    Triple(frame.header.sna, frame.header.sa1, frame.header.sa2)
                )

                val client = clients[clientKey]

                if (client != null) {
                    client.onFrameReceived(frame)
                } else {
                    logger.warn("Received message for unknown client, key=${clientKey}")
                }
            } finally {
                // The buffer is released whether decoding succeeds, throws or finds no client, and
                // nothing is passed further down the pipeline.
                ReferenceCountUtil.safeRelease(buffer)
            }
        } else {
            logger.warn("Unexpected msg: $msg")
        }
    }

    /**
     * Only one client per source/destination pair is allowed, because responses for two such
     * clients could not be told apart. A client that connects again keeps its registration.
     */
    fun register(client: FinsUdpClient) {
        val clientKey = key(client)

        // The check uses instance identity, so only a different object under the same key is
        // rejected and the same instance is stored again.
        if (clients[clientKey].let { it != null && it !== client }) {
            throw IllegalArgumentException("key already registered: $clientKey")
        }

        clients[clientKey] = client
    }

    fun unregister(client: FinsUdpClient): Boolean {
        // Returns whether any entry existed under the client's key.
        return clients.remove(key(client)) != null
    }

    private fun key(client: FinsUdpClient): ClientKey {
        return ClientKey(
            Triple(client.config.sourceNetwork, client.config.sourceNode, client.config.sourceUnit),
            Triple(client.config.destinationNetwork, client.config.destinationNode, client.config.destinationUnit)
        )
    }
}
