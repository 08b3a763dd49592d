/*
 * Checks that ResponseCode encodes and decodes its two bytes, with the relay-error addresses that
 * follow them, and that ErrorCodes turns main and sub codes into a pair of texts.
 */
package com.garvozo.omron.fins

import io.netty.buffer.Unpooled
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ResponseCodesTest {
    @Test
    fun `response code flags and relay-error addresses round trip`() {
        val relayed = ResponseCode(true, 0x01u, false, false, 0x23u, 5u, 7u)
        // The first byte 0x81 is the relay flag (bit 7) over main code 0x01; 0x23 is the sub code,
        // and 05 07 are the two relay addresses that follow because the flag is set.
        assertEquals(relayed, ResponseCode.decode(Unpooled.wrappedBuffer(wire("8123 05 07"))))
        assertEquals("81230507", hexOf { ResponseCode.encode(relayed, it) })

        val cpuErrors = ResponseCode(false, 0x11u, true, true, 0x04u)
        // In 0xc4 the two flags are bits 7 and 6 (0x80 and 0x40), and the sub code 0x04 is the
        // rest; with no relay flag, no addresses follow.
        assertEquals(cpuErrors, ResponseCode.decode(Unpooled.wrappedBuffer(wire("11c4"))))
        assertEquals("11c4", hexOf { ResponseCode.encode(cpuErrors, it) })

        // A code with the relay flag set but no relay addresses given cannot be constructed.
        assertFailsWith<IllegalArgumentException> { ResponseCode(true, 0x01u, false, false, 0x01u) }
    }

    @Test
    fun `error codes are looked up by main code and by main and sub code together`() {
        assertEquals("parameter error" to "address range exceeded", ErrorCodes.lookup(ResponseCode(false, 0x11u, false, false, 0x04u)))
        // A known main code with an unlisted sub code gives the main text and "unknown"; an
        // unknown main code gives "unknown" twice.
        assertEquals("read not possible" to "unknown", ErrorCodes.lookup(0x20, 0x01))
        assertEquals("write not possible" to "read-only", ErrorCodes.lookup(0x21, 0x01))
        assertEquals("unknown" to "unknown", ErrorCodes.lookup(0x7f, 0x01))
    }
}
