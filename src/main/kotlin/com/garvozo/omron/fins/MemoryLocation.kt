/*
 * Addresses one memory point and converts it to and from four bytes: area code, big-endian word
 * address, then bit address; word 100 with bit 3 encodes as the area byte, then 0x00 0x64, then
 * 0x03.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf

data class MemoryLocation(
    val areaCode: UByte,
    val wordAddress: UShort,
    val bitAddress: UByte = 0u
) {
    init {
        // Bits run 0 to 15; decode also builds through this constructor, so a decoded bit byte
        // above 15 throws IllegalArgumentException.
        require(bitAddress <= 15u) {
            "invalid bitAddress: $bitAddress"
        }
    }

    companion object {
        fun encode(location: MemoryLocation, buffer: ByteBuf) {
            buffer.writeByte(location.areaCode.toInt())
            buffer.writeShort(location.wordAddress.toInt())
            buffer.writeByte(location.bitAddress.toInt())
        }

        fun decode(buffer: ByteBuf): MemoryLocation {
            val areaCode = buffer.readUnsignedByte().toUByte()
            val wordAddress = buffer.readUnsignedShort().toUShort()
            val bitAddress = buffer.readUnsignedByte().toUByte()

            return MemoryLocation(areaCode, wordAddress, bitAddress)
        }
    }
}
