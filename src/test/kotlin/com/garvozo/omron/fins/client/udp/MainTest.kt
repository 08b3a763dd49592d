/*
 * Writes four words to area 0xB0 through a UDP client, disconnects it, then runs the UDP program's
 * main with the two loopback addresses the configs use and checks the read it prints.
 */
package com.garvozo.omron.fins.client.udp

import com.garvozo.omron.fins.MemoryAreaWriteCommand
import com.garvozo.omron.fins.MemoryLocation
import com.garvozo.omron.fins.client.printedBy
import com.garvozo.omron.fins.client.udpConfig
import com.garvozo.omron.fins.stub.PlcStandIn
import com.garvozo.omron.fins.wire
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContains

class MainTest {
    @Test
    fun `the UDP program prints the words the stand-in holds`() = PlcStandIn().use {
        runBlocking {
            val client = FinsUdpClient(udpConfig(), this)
            client.connect()
            client.sendCommand(MemoryAreaWriteCommand(MemoryLocation(0xB0u, 0u), 4u, wire("0001 0002 0003 0004")))
            client.disconnect()
        }

        val printed = printedBy { main(arrayOf("127.0.0.2", "127.0.0.1")) }

        assertContains(printed, "command: MemoryAreaReadCommand(location=MemoryLocation(areaCode=176, wordAddress=0, bitAddress=0), numberOfItems=4)")
        // The words 1 to 4 print as their high and low bytes.
        assertContains(printed, "data=[0, 1, 0, 2, 0, 3, 0, 4])")
    }
}
