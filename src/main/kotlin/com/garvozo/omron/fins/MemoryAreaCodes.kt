/*
 * Collects named one-byte memory area codes as Byte constants. Codes at or above 0x80 need
 * toByte() to fit the signed type.
 */
package com.garvozo.omron.fins

object MemoryAreaCodes {

    /**
     * In the CIO, WR and HR groups the word code is the bit code plus bit 7, and the forced-status
     * code adds bit 6.
     */
    const val CIO_BIT: Byte = 0b0011_0000
    const val CIO_BIT_WITH_FORCED_STATUS: Byte = 0b0111_0000
    /**
     * 0b1011_0000 is 176, which toByte() stores as -80. The code still writes out as the same
     * single byte.
     */
    const val CIO_WORD: Byte = 0b1011_0000.toByte()
    const val CIO_WORD_WITH_FORCED_STATUS: Byte = 0b1111_0000.toByte()
    const val WR_BIT: Byte = 0b0011_0001
    const val WR_BIT_WITH_FORCED_STATUS: Byte = 0b0111_0001
    const val WR_WORD: Byte = 0b1011_0001.toByte()
    const val WR_WORD_WITH_FORCED_STATUS: Byte = 0b1111_0001.toByte()
    const val HR_BIT: Byte = 0b0011_0010
    const val HR_BIT_WITH_FORCED_STATUS: Byte = 0b0111_0010
    const val HR_WORD: Byte = 0b1011_0010.toByte()
    const val HR_WORD_WITH_FORCED_STATUS: Byte = 0b1111_0010.toByte()
    const val AR_BIT: Byte = 0b0011_0011
    const val AR_WORD: Byte = 0b1011_0011.toByte()
    const val TIM_FLAG: Byte = 0b0000_1001
    const val TIM_FLAG_WITH_FORCED_STATUS: Byte = 0b0100_1001
    const val TIM_PV: Byte = 0b1000_1001.toByte()
    const val CNT_FLAG: Byte = 0b0000_1001
    const val CNT_FLAG_WITH_FORCED_STATUS: Byte = 0b0100_1001
    const val CNT_PV: Byte = 0b1000_1001.toByte()

    const val DM_BIT: Byte = 0b0000_0010
    const val DM_WORD: Byte = 0b1000_0010.toByte()

    const val IR_PV: Byte = 0b1101_1100.toByte()
    const val DR_PV: Byte = 0b1011_1100.toByte()

    const val EM_BIT_CURRENT: Byte = 0b0000_1010
    const val EM_WORD_CURRENT: Byte = 0b1001_1000.toByte()

    const val EM_BIT_BASE_00_0F: Byte = 0b0010_0000
    const val EM_BIT_BASE_10_18: Byte = 0b1110_0000.toByte()
    const val EM_WORD_BASE_00_0F: Byte = 0b1010_0000.toByte()
    const val EM_WORD_BASE_10_18: Byte = 0b0110_0000
}
