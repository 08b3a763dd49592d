/*
 * Holds the 16-bit FINS command codes that the codecs write as each message's first field and
 * check when decoding.
 */
package com.garvozo.omron.fins

object CommandCodes {
    const val MEMORY_AREA_READ: Int = 0x0101
    const val MEMORY_AREA_WRITE: Int = 0x0102
    const val MEMORY_AREA_FILL: Int = 0x0103
    const val MULTIPLE_MEMORY_AREA_READ: Int = 0x0104
    const val MEMORY_AREA_TRANSFER: Int = 0x0105

    const val RUN: Int = 0x0401
    const val STOP: Int = 0x0402

    const val CPU_UNIT_STATUS_READ = 0x0601
}
