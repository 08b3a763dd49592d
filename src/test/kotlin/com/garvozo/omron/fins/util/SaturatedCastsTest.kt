/*
 * Checks the saturating narrowing casts: a value beyond the target type's range becomes the
 * nearest bound, and a value in range is kept as it is.
 */
package com.garvozo.omron.fins.util

import kotlin.test.Test
import kotlin.test.assertEquals

class SaturatedCastsTest {
    @Test
    fun `narrowing casts clamp to the bounds and keep values in range`() {
        // 300 is above 127, so it clamps to Byte.MAX_VALUE; -300 clamps to -128 the same way.
        assertEquals(Byte.MAX_VALUE, 300.toShort().toByteSaturated())
        assertEquals(Byte.MIN_VALUE, (-300).toShort().toByteSaturated())
        assertEquals(Byte.MAX_VALUE, 200.toByteSaturated())
        assertEquals(Byte.MIN_VALUE, (-200).toByteSaturated())
        assertEquals(5.toByte(), 5.toByteSaturated())
        assertEquals(Short.MAX_VALUE, 40_000.toShortSaturated())
        assertEquals(Short.MIN_VALUE, (-40_000).toShortSaturated())
        assertEquals(Byte.MIN_VALUE, Long.MIN_VALUE.toByteSaturated())
        assertEquals((-7).toShort(), (-7L).toShortSaturated())
        assertEquals(Short.MAX_VALUE, Long.MAX_VALUE.toShortSaturated())
        assertEquals(Int.MAX_VALUE, Long.MAX_VALUE.toIntSaturated())
        // One below Int.MIN_VALUE, held as a Long, clamps back to Int.MIN_VALUE.
        assertEquals(Int.MIN_VALUE, (Int.MIN_VALUE - 1L).toIntSaturated())
        assertEquals(15, 15L.toIntSaturated())
    }
}
