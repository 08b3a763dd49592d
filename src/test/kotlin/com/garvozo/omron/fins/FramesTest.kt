/*
 * Checks the FINS frame codec against fixed hex. Each command frame is encoded, compared with its
 * expected wire bytes and decoded back to an equal frame, and each response frame is decoded from
 * wire bytes and re-encoded to the same hex. Two shared headers supply the ten header bytes put in
 * front of every body, and wire and hexOf convert between spaced hex text and buffers. Malformed
 * input, such as an unknown command code or operating mode, must raise DecoderException.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBufUtil
import io.netty.buffer.Unpooled
import io.netty.handler.codec.DecoderException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/**
 * Spaces are stripped first, so expected bodies can group their fields, as in "0101 82006403
 * 0002".
 */
fun wire(hex: String): ByteArray = ByteBufUtil.decodeHexDump(hex.replace(" ", ""))

/**
 * Encodes into a fresh buffer and returns its hex dump in lowercase, which is why expected strings
 * use forms such as "0a" and "ffff".
 */
fun hexOf(encode: (io.netty.buffer.ByteBuf) -> Unit): String =
    Unpooled.buffer().let { encode(it); ByteBufUtil.hexDump(it) }

class FramesTest {
    private val commandHeader = FinsHeader(
        InformationControlField(InformationControlField.Classification.COMMAND, true),
        dna = 0u, da1 = 1u, da2 = 0u, sna = 0u, sa1 = 22u, sa2 = 0u, sid = 7u
    )
    /**
     * Mirrors commandHeader with the node pair swapped and the same sid 7, as a reply to that
     * command would carry.
     */
    private val responseHeader = FinsHeader(
        InformationControlField(InformationControlField.Classification.RESPONSE, true),
        dna = 0u, da1 = 22u, da2 = 0u, sna = 0u, sa1 = 1u, sa2 = 0u, sid = 7u
    )
    private val ok = ResponseCode(false, 0u, false, false, 0u)

    @Test
    fun `each command frame encodes to its wire bytes and decodes back`() {
        val commands = listOf(
            MemoryAreaReadCommand(MemoryLocation(0x82u, 100u, 3u), 2u) to "0101 82006403 0002",
            MemoryAreaWriteCommand(MemoryLocation(0x82u, 10u), 2u, wire("12345678")) to "0102 82000a00 0002 12345678",
            MemoryAreaFillCommand(MemoryLocation(0xB0u, 5u), 3u, 0x1234) to "0103 b0000500 0003 1234",
            MultipleMemoryAreaReadCommand(listOf(MemoryLocation(0x82u, 1u), MemoryLocation(0x30u, 2u, 4u))) to
                "0104 82000100 30000204",
            MemoryAreaTransferCommand(MemoryLocation(0x82u, 0u), MemoryLocation(0x82u, 100u), 5u) to
                "0105 82000000 82006400 0005",
            RunCommand(OperatingMode.MONITOR) to "0401 02",
            RunCommand(OperatingMode.RUN) to "0401 04",
            StopCommand to "0402 ffff",
            CpuUnitStatusReadCommand to "0601",
        )
        for ((command, body) in commands) {
            val frame = FinsCommandFrame(commandHeader, command)
            // The ten header bytes end with dna 00, da1 01, da2 00, sna 00, sa1 16 (22), sa2 00
            // and sid 07. In the read command, word 100 becomes 0064, bit 3 becomes 03 and the
            // count 2 becomes 0002.
            val expected = "80000200010000160007" + body.replace(" ", "")
            assertEquals(expected, hexOf { FinsCommandFrame.encode(frame, it) }, "$command")
            assertEquals(frame, FinsCommandFrame.decode(Unpooled.wrappedBuffer(wire(expected))))
        }
        // PROGRAM is refused as soon as the command is built, before any encoding.
        assertFailsWith<IllegalArgumentException> { RunCommand(OperatingMode.PROGRAM) }
        // A stop body of 0001 in place of ffff is refused while decoding.
        assertFailsWith<DecoderException> { FinsCommand.decode(Unpooled.wrappedBuffer(wire("0402 0001"))) }
    }

    @Test
    fun `each response frame decodes from its wire bytes`() {
        val responses = listOf(
            "0101 0000 1234" to MemoryAreaReadResponse(ok, wire("1234")),
            "0102 0000" to MemoryAreaWriteResponse(ok),
            "0103 0000" to MemoryAreaFillResponse(ok),
            "0104 0000 82 0001" to MultipleMemoryAreaReadResponse(ok, wire("820001")),
            "0105 0000" to MemoryAreaTransferResponse(ok),
            "0401 0000" to RunResponse(ok),
            "0402 0000" to StopResponse(ok),
            "0601 1104 01 02 0000 0000 0000 0000 4552522020202020 2020202020202020" to CpuUnitStatusReadResponse(
                ResponseCode(false, 0x11u, false, false, 0x04u), 1u, OperatingMode.MONITOR, 0u, 0u, 0u, 0u,
                "ERR" + " ".repeat(13)
            ),
        )
        for ((body, response) in responses) {
            // Here da1 is 16 and sa1 is 01, the reverse of the command header.
            val bytes = "c0000200160000010007" + body.replace(" ", "")
            assertEquals(FinsResponseFrame(responseHeader, response), FinsResponseFrame.decode(Unpooled.wrappedBuffer(wire(bytes))))
            assertEquals(bytes, hexOf { FinsResponseFrame.encode(FinsResponseFrame(responseHeader, response), it) })
        }
    }

    @Test
    fun `a cpu unit status message is cut or padded to 16 bytes and an unknown mode is refused`() {
        // Twenty characters encode to only sixteen, so the decoded message keeps the first
        // sixteen.
        val long = CpuUnitStatusReadResponse(ok, 0u, OperatingMode.RUN, 0u, 0u, 0u, 0u, "A".repeat(20))
        val decoded = CpuUnitStatusReadResponse.decode(Unpooled.wrappedBuffer(wire(hexOf { CpuUnitStatusReadResponse.encode(long, it) })))
        assertEquals("A".repeat(16), decoded.errorMessage)

        // Mode byte 03 is refused by the decoder, while 02 in the status case above decodes to
        // MONITOR.
        val unknownMode = "0601 0000 01 03 0000 0000 0000 0000" + "20".repeat(16)
        assertFailsWith<DecoderException> { FinsResponse.decode(Unpooled.wrappedBuffer(wire(unknownMode))) }
    }

    @Test
    fun `an unknown command code is refused`() {
        assertFailsWith<DecoderException> { FinsResponse.decode(Unpooled.wrappedBuffer(wire("0701 0000"))) }
        assertFailsWith<DecoderException> { FinsCommand.decode(Unpooled.wrappedBuffer(wire("0701"))) }
    }
}
