package com.garvozo.omron.fins.client.udp

import com.garvozo.omron.fins.MemoryAreaReadCommand
import com.garvozo.omron.fins.MemoryAreaReadResponse
import com.garvozo.omron.fins.MemoryAreaWriteCommand
import com.garvozo.omron.fins.MemoryLocation
import com.garvozo.omron.fins.client.udp.fsm.UdpChannelFsm
import com.garvozo.omron.fins.client.udp.fsm.UdpChannelFsmFactory
import com.garvozo.omron.fins.client.udpConfig
import com.garvozo.omron.fins.stub.PlcStandIn
import com.garvozo.omron.fins.wire
import io.netty.buffer.ByteBufUtil
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class FinsUdpClientTest {
    /**
     * Reads one DM word (area 0x82) and returns it as hex.
     */
    private suspend fun FinsUdpClient.word(address: UShort) =
        ByteBufUtil.hexDump((sendCommand(MemoryAreaReadCommand(MemoryLocation(0x82u, address), 1u)) as MemoryAreaReadResponse).data)

    @Test
    fun `clients on one bind address share its channel and get their own answers`() = PlcStandIn().use {
        runBlocking {
            val first = FinsUdpClient(udpConfig(destinationNode = 1u), this)
            val second = FinsUdpClient(udpConfig(destinationNode = 2u), this)
            // connecting at the same time, they still bind the address once
            val (channel, secondChannel) = listOf(async { first.connect() }, async { second.connect() }).awaitAll()
            assertSame(channel, secondChannel)
            // connecting again while bound answers with the same channel
            assertSame(channel, withTimeout(5_000) { first.connect() })
            assertEquals("BOUND", first.status)

            // Words 10 and 11 now hold 0x0a0a and 0x0b0b, one for each client to read.
            first.sendCommand(MemoryAreaWriteCommand(MemoryLocation(0x82u, 10u), 2u, wire("0a0a 0b0b")))
            // both take service id 0: only the source/destination pair tells the answers apart
            val answers = listOf(async { first.word(10u) }, async { second.word(11u) })
            assertEquals(listOf("0a0a", "0b0b"), answers.map { it.await() })

            val samePair = FinsUdpClient(udpConfig(destinationNode = 1u), this)
            // This client has the same destination node as first, and so the same pair, so it is
            // refused and stays unbound.
            assertFailsWith<IllegalArgumentException> { samePair.connect() }
            assertEquals("UNBOUND", samePair.status)

            first.disconnect()
            // The channel stays open while second still uses it.
            assertTrue(channel.isOpen)
            assertEquals("0b0b", second.word(11u))
            second.disconnect()
            // The last client's disconnect closes the shared channel.
            assertFalse(channel.isOpen)
        }
    }

    @Test
    fun `a connect that arrives while unbinding, or an unbind while binding, waits for it to finish`() = PlcStandIn().use {
        runBlocking {
            val client = FinsUdpClient(udpConfig(), this)
            client.connect()

            // launch does not wait for the disconnect, so the connect queued after it can arrive
            // while the unbind is under way.
            launch { client.disconnect() }
            val answer = async { withTimeout(5_000) { client.connect(); client.word(0u) } }

            assertEquals("0000", answer.await())
            assertEquals("BOUND", client.status)
            client.disconnect()
            // the address is bound again at once, every time, while the old socket finishes closing
            repeat(500) { client.connect(); client.disconnect() }

            // and an unbind that arrives while binding unbinds once binding has finished
            val fsm = UdpChannelFsm(udpConfig(), this)
            val bound = async { fsm.bind() }
            // yield lets bind start before unbind is called.
            yield()
            withTimeout(5_000) { fsm.unbind() }
            // The channel that bind returned is closed by the unbind that waited for it.
            assertFalse(bound.await().isOpen)
            assertEquals(UdpChannelFsmFactory.State.UNBOUND, fsm.state)
        }
    }
}
