/*
 * Holds the ten one-byte fields that open a FINS frame and moves them to and from a Netty ByteBuf.
 * encode writes the fields in declaration order and decode reads them in that same order, so a
 * written header reads back unchanged. Each call moves the buffer's writer or reader index by ten.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf

data class FinsHeader(
    val icf: InformationControlField,
    val rsv: UByte = 0x00u,
    val gct: UByte = 0x02u,
    val dna: UByte,
    val da1: UByte,
    val da2: UByte,
    val sna: UByte,
    val sa1: UByte,
    val sa2: UByte,
    val sid: UByte
) {
    companion object {

        fun encode(header: FinsHeader, buffer: ByteBuf): Unit = with(buffer) {
            // UByte.toInt() yields 0..255 and writeByte keeps the low eight bits, so a field of
            // 0xC1 goes out as the single byte 0xC1.
            writeByte(header.icf.icf.toInt() and 0xFF)
            writeByte(header.rsv.toInt() and 0xFF)
            writeByte(header.gct.toInt() and 0xFF)
            writeByte(header.dna.toInt() and 0xFF)
            writeByte(header.da1.toInt() and 0xFF)
            writeByte(header.da2.toInt() and 0xFF)
            writeByte(header.sna.toInt() and 0xFF)
            writeByte(header.sa1.toInt() and 0xFF)
            writeByte(header.sa2.toInt() and 0xFF)
            writeByte(header.sid.toInt() and 0xFF)
        }

        /**
         * Netty throws IndexOutOfBoundsException if fewer than ten bytes are readable.
         */
        fun decode(buffer: ByteBuf): FinsHeader = with(buffer) {
            val icf = InformationControlField(
                readUnsignedByte().toUByte()
            )
            val rsv = readUnsignedByte().toUByte()
            val gct = readUnsignedByte().toUByte()
            val dna = readUnsignedByte().toUByte()
            val da1 = readUnsignedByte().toUByte()
            val da2 = readUnsignedByte().toUByte()
            val sna = readUnsignedByte().toUByte()
            val sa1 = readUnsignedByte().toUByte()
            val sa2 = readUnsignedByte().toUByte()
            val sid = readUnsignedByte().toUByte()

            // rsv and gct take the values read from the buffer, not the constructor defaults.
            FinsHeader(icf, rsv, gct, dna, da1, da2, sna, sa1, sa2, sid)
        }

    }

}
