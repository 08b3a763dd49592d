/*
 * Points FinsUdpClient at a silent peer that records the service id of every request it receives
 * and never answers, so each request ends only by its timeout. The tests check that timeout, and
 * that at most 256 requests hold service ids at once, with each id coming back when its request
 * ends.
 */
package com.garvozo.omron.fins.client.udp

import com.garvozo.omron.fins.CpuUnitStatusReadCommand
import com.garvozo.omron.fins.client.udpConfig
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class RequestLimitsTest {
    /** A peer that takes every datagram, keeps its service id and answers none. */
    private val silentPeer = DatagramSocket(InetSocketAddress("127.0.0.3", 9600)).apply { receiveBufferSize = 1 shl 20 }
    /**
     * The reader thread fills this list while the test reads it, so it has to be a concurrent
     * list.
     */
    private val serviceIdsSeen = CopyOnWriteArrayList<Int>()

    init {
        thread(isDaemon = true) {
            val packet = DatagramPacket(ByteArray(64), 64)
            // Byte 9 of a FINS header is the service id; the loop ends once close makes receive
            // throw.
            while (runCatching { silentPeer.receive(packet) }.isSuccess) serviceIdsSeen += packet.data[9].toInt() and 0xFF
        }
    }

    @AfterTest
    fun stop() = silentPeer.close()

    private fun client(scope: kotlinx.coroutines.CoroutineScope, timeout: Duration) =
        FinsUdpClient(udpConfig(remoteAddress = "127.0.0.3", requestTimeout = timeout), scope)

    /** Waits until [count] requests have arrived, and a little longer, well within the request timeout. */
    private suspend fun awaitSeen(count: Int) {
        // At most 800 ms plus 100 ms stays under the 1 s timeout of the second test, so no request
        // has timed out yet when the ids are checked.
        withTimeout(800) { while (serviceIdsSeen.size < count) delay(10) }
        delay(100)
    }

    @Test
    fun `an unanswered request fails after the request timeout`() = runBlocking {
        val client = client(this, Duration.ofMillis(500))
        client.connect()
        val started = System.nanoTime()

        assertFailsWith<TimeoutException> { client.sendCommand(CpuUnitStatusReadCommand) }

        // 500 ms is 500,000,000 ns.
        assertTrue(System.nanoTime() - started >= 500_000_000)
        client.disconnect()
    }

    @Test
    fun `at most 256 requests are in flight and each gives its service id back when it ends`() = runBlocking {
        val client = client(this, Duration.ofSeconds(1))
        client.connect()
        // runCatching keeps each timeout as a result instead of letting it fail runBlocking.
        val send = { async { runCatching { client.sendCommand(CpuUnitStatusReadCommand) } } }

        val first = List(256) { send() }
        val waiting = send()
        awaitSeen(256)
        // The 256 requests took the ids 0 to 255, each once.
        assertEquals((0..255).toList(), serviceIdsSeen.sorted())
        // the 257th waits for an id; it is cancelled before any comes back
        assertTrue(waiting.isActive)
        waiting.cancel()
        // Each of the first 256 ends with a timeout after 1 s, which gives its id back.
        assertTrue(first.awaitAll().all { it.exceptionOrNull() is TimeoutException })

        serviceIdsSeen.clear()
        val second = List(256) { send() }
        awaitSeen(256)
        // A second full batch gets every id again, so each ended request released its own.
        assertEquals((0..255).toList(), serviceIdsSeen.sorted())
        second.awaitAll()
        client.disconnect()
    }
}
