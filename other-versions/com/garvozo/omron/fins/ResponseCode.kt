/*
 * Models a two-byte response code made of a relay-error flag, a main code, fatal and non-fatal CPU
 * flags and a subcode, and converts it to and from a Netty ByteBuf. decode reads one unsigned
 * 16-bit field and splits it by bit masks. encode rebuilds the field the same way. When bit 15 is
 * set, two more bytes follow, holding the error network address and then the error unit address.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf

/**
 * The constructor is private, so in the shown code instances come only from decode, and its init
 * block ties both addresses to networkRelayError.
 */
data class ResponseCode private constructor(
    val networkRelayError: Boolean,
    val mainCode: UByte,
    val fatalCpuError: Boolean,
    val subCode: UByte,
    val errorNetworkAddress: UByte? = null,
    val errorUnitAddress: UByte? = null
) {

    init {
        if (networkRelayError) {
            require(errorNetworkAddress != null) { "errorNetworkAddress required when networkRelayError=true" }
            require(errorUnitAddress != null) { "errorUnitAddress required when networkRelayError=true" }
        }
    }

    /**
     * Derived from bit 6 of subCode rather than stored; decode keeps that bit because its 0x7f
     * mask covers bits 0 to 6.
     */
    val nonFatalCpuError: Boolean get() = subCode.toInt().and(0xff).shr(6) and 1 == 1

    companion object {

        fun encode(responseCode: ResponseCode, buffer: ByteBuf) {
            var field: Int = 0

            if (responseCode.networkRelayError) {
                field = field.or(1 shl 15)
            }
            // The main code is cut to seven bits in positions 8 to 14, so it cannot spill into the
            // relay flag at bit 15.
            field = field.or(responseCode.mainCode.toInt().and(0xff).and(0x7f) shl 8)
            if (responseCode.fatalCpuError) {
                field = field.or(1 shl 7)
            }
            if (responseCode.nonFatalCpuError) {
                field = field.or(1 shl 6)
            }
            // The 0x7f mask keeps bit 6, which already carries the non-fatal flag, and clears bit
            // 7 so only fatalCpuError sets it.
            field = field.or(responseCode.subCode.toInt().and(0xff).and(0x7f))

            buffer.writeShort(field)
            if (responseCode.networkRelayError) {
                buffer.writeByte(responseCode.errorNetworkAddress?.toInt()?.and(0xff) ?: 0)
                buffer.writeByte(responseCode.errorUnitAddress?.toInt()?.and(0xff) ?: 0)
            }
        }

        fun decode(buffer: ByteBuf): ResponseCode {
            val field: Int = buffer.readUnsignedShort()

            // For example, 0x8123 gives relay true, main code 0x81 and 0x7f, which is 0x01, fatal
            // false because bit 7 of 0x23 is 0, and subcode 0x23.
            val networkRelayError: Boolean = field.shr(15) and 1 == 1
            val mainCode: UByte = field.shr(8).and(0x7f).toUByte()
            val fatalCpuError: Boolean = field.shr(7) and 1 == 1
            val subCode: UByte = field.and(0x7f).toUByte()

            // The address bytes are read only when the relay bit is set, so decode uses two or
            // four bytes of the buffer.
            return if (networkRelayError) {
                val errorNetworkAddress: UByte = buffer.readUnsignedByte().toUByte()
                val errorUnitAddress: UByte = buffer.readUnsignedByte().toUByte()
                ResponseCode(
                    networkRelayError,
                    mainCode,
                    fatalCpuError,
                    subCode,
                    errorNetworkAddress,
                    errorUnitAddress
                )
            } else {
                ResponseCode(
                    networkRelayError,
                    mainCode,
                    fatalCpuError,
                    subCode
                )
            }
        }

    }

}
