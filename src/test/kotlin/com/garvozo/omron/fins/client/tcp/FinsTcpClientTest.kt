package com.garvozo.omron.fins.client.tcp

import com.garvozo.omron.fins.CpuUnitStatusReadCommand
import com.garvozo.omron.fins.CpuUnitStatusReadResponse
import com.garvozo.omron.fins.ErrorCodes
import com.garvozo.omron.fins.FinsCommand
import com.garvozo.omron.fins.MemoryAreaFillCommand
import com.garvozo.omron.fins.MemoryAreaReadCommand
import com.garvozo.omron.fins.MemoryAreaReadResponse
import com.garvozo.omron.fins.MemoryAreaTransferCommand
import com.garvozo.omron.fins.MemoryAreaWriteCommand
import com.garvozo.omron.fins.MemoryLocation
import com.garvozo.omron.fins.MultipleMemoryAreaReadCommand
import com.garvozo.omron.fins.MultipleMemoryAreaReadResponse
import com.garvozo.omron.fins.OperatingMode
import com.garvozo.omron.fins.RunCommand
import com.garvozo.omron.fins.StopCommand
import com.garvozo.omron.fins.client.tcpConfig
import com.garvozo.omron.fins.stub.PlcStandIn
import com.garvozo.omron.fins.wire
import io.netty.buffer.ByteBufUtil
import java.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FinsTcpClientTest {
    private val plc = PlcStandIn()

    @AfterAll
    fun stop() = plc.close()

    /**
     * Every command sent this way must come back with main code 0; the command's text is the
     * failure message.
     */
    private suspend fun FinsTcpClient.send(command: FinsCommand) =
        sendCommand(command).also { assertEquals(0u.toUByte(), it.responseCode.mainCode, "$command") }

    private suspend fun FinsTcpClient.words(at: MemoryLocation, items: UShort) =
        ByteBufUtil.hexDump((send(MemoryAreaReadCommand(at, items)) as MemoryAreaReadResponse).data)

    private suspend fun FinsTcpClient.mode() = (send(CpuUnitStatusReadCommand) as CpuUnitStatusReadResponse).mode

    @Test
    fun `every command is answered with its real result`() = runBlocking {
        val client = FinsTcpClient(tcpConfig(), this)
        assertEquals("NotConnected", client.status)
        client.connect()
        assertEquals("Connected", client.status)

        val dm100 = MemoryLocation(0x82u, 100u)
        client.send(MemoryAreaWriteCommand(dm100, 2u, wire("1234 5678")))
        assertEquals("12345678", client.words(dm100, 2u))
        // the DM bit area holds the bits of the DM words: 0x1234 has bit 2 set and bit 3 clear
        assertEquals("0100", client.words(MemoryLocation(0x02u, 100u, 2u), 2u))

        // Fill writes the single value 0x0A0B into each of the 3 words from DM 200, as the
        // read-back of six bytes shows.
        client.send(MemoryAreaFillCommand(MemoryLocation(0x82u, 200u), 3u, 0x0A0B))
        assertEquals("0a0b0a0b0a0b", client.words(MemoryLocation(0x82u, 200u), 3u))

        val multiple = client.send(MultipleMemoryAreaReadCommand(listOf(dm100, MemoryLocation(0x02u, 101u, 3u))))
        // Each item is its area code, then its value: DM 100 holds 0x1234, and bit 3 of DM 101
        // (0x5678, low bits 1000) is 1.
        assertEquals("82" + "1234" + "02" + "01", ByteBufUtil.hexDump((multiple as MultipleMemoryAreaReadResponse).data))

        // Transfer copies 2 words from DM 100 to word 7 of area 0xB0.
        client.send(MemoryAreaTransferCommand(dm100, MemoryLocation(0xB0u, 7u), 2u))
        assertEquals("12345678", client.words(MemoryLocation(0xB0u, 7u), 2u))

        assertEquals(OperatingMode.PROGRAM, client.mode())
        client.send(RunCommand(OperatingMode.MONITOR))
        assertEquals(OperatingMode.MONITOR, client.mode())
        client.send(StopCommand)
        assertEquals(OperatingMode.PROGRAM, client.mode())

        client.disconnect()
        assertEquals("NotConnected", client.status)
    }

    @Test
    fun `an access past the end of memory comes back with its end code`() = runBlocking {
        val client = FinsTcpClient(tcpConfig(), this)
        client.connect()

        val response = client.sendCommand(MemoryAreaReadCommand(MemoryLocation(0x82u, 0x7FFFu), 2u))

        assertEquals("parameter error" to "address range exceeded", ErrorCodes.lookup(response.responseCode))
        // A refused read carries no data, not a partial one.
        assertEquals(0, (response as MemoryAreaReadResponse).data.size)
        client.disconnect()
    }

    @Test
    fun `an idle connection is kept alive by a CPU unit status read`() = runBlocking {
        val client = FinsTcpClient(tcpConfig(maxIdle = Duration.ofSeconds(1)), this)
        client.connect()
        // Counting served commands first keeps the commands of earlier tests out of the check.
        val before = plc.served.size

        // With maxIdle at 1 s, 2.5 s without traffic leaves room for at least one keep-alive read.
        delay(2_500)

        assertTrue(CpuUnitStatusReadCommand in plc.served.drop(before), "${plc.served.drop(before)}")
        assertEquals("Connected", client.status)
        client.disconnect()
    }
}
