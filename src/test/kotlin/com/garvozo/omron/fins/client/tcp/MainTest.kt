package com.garvozo.omron.fins.client.tcp

import com.garvozo.omron.fins.MemoryAreaWriteCommand
import com.garvozo.omron.fins.MemoryLocation
import com.garvozo.omron.fins.client.printedBy
import com.garvozo.omron.fins.client.tcpConfig
import com.garvozo.omron.fins.stub.PlcStandIn
import com.garvozo.omron.fins.wire
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContains

class MainTest {
    @Test
    fun `the TCP program prints the word the stand-in holds`() = PlcStandIn().use {
        runBlocking {
            val client = FinsTcpClient(tcpConfig(), this)
            client.connect()
            client.sendCommand(MemoryAreaWriteCommand(MemoryLocation(0x89u, 0u), 1u, wire("1234")))
            client.disconnect()
        }

        // printedBy swaps standard output only while main runs, so only main's printing is
        // captured.
        val printed = printedBy { main(arrayOf("127.0.0.2")) }

        assertContains(printed, "command: MemoryAreaReadCommand(location=MemoryLocation(areaCode=137, wordAddress=0, bitAddress=0), numberOfItems=1)")
        assertContains(printed, "response: MemoryAreaReadResponse(responseCode=ResponseCode(networkRelayError=false, mainCode=0, ")
        // The word's two bytes, 0x12 and 0x34, print as the signed byte values 18 and 52.
        assertContains(printed, "data=[18, 52])")
    }
}
