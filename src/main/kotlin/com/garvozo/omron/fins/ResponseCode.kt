/*
 * Models the response code in FINS replies and packs it into one 16-bit word, followed by two
 * address bytes only when the relay-error flag is set. encode and decode share one bit layout: bit
 * 15 is relay error, bits 14–8 are the main code, bit 7 is fatal, bit 6 is non-fatal, and bits 5–0
 * are the sub code.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf

data class ResponseCode(
    val networkRelayError: Boolean,
    val mainCode: UByte,
    val fatalCpuError: Boolean,
    val nonFatalCpuError: Boolean,
    val subCode: UByte,
    val errorNetworkAddress: UByte? = null,
    val errorUnitAddress: UByte? = null,
) {
    /**
     * Both error addresses must be given when the relay-error flag is set; otherwise they may be
     * null, and encode writes no address bytes.
     */
    init {
        if (networkRelayError) {
            require(errorNetworkAddress != null) {
                "errorNetworkAddress required when networkRelayError=true"
            }
            require(errorUnitAddress != null) {
                "errorUnitAddress required when networkRelayError=true"
            }
        }
    }

    companion object {
        fun encode(responseCode: ResponseCode, buffer: ByteBuf) {
            var code = 0

            if (responseCode.networkRelayError) code = code or (1 shl 15)
            // Masking drops main-code bits that do not fit, so a mainCode of 0x81 is written as
            // 0x01. Example: relay error, mainCode 0x01, non-fatal and subCode 0x03 give 0x8143,
            // followed by the two address bytes.
            code = code or ((responseCode.mainCode.toInt() and 0b01111111) shl 8)
            if (responseCode.fatalCpuError) code = code or (1 shl 7)
            if (responseCode.nonFatalCpuError) code = code or (1 shl 6)
            code = code or (responseCode.subCode.toInt() and 0b00111111)

            buffer.writeShort(code)

            if (responseCode.networkRelayError) {
                buffer.writeByte(responseCode.errorNetworkAddress?.toInt() ?: 0)
                buffer.writeByte(responseCode.errorUnitAddress?.toInt() ?: 0)
            }
        }

        fun decode(buffer: ByteBuf): ResponseCode {
            val code = buffer.readUnsignedShort()

            // Named arguments are evaluated in the order written, so the network address byte is
            // read before the unit address byte, matching encode.
            return ResponseCode(
                networkRelayError = code shr 15 and 1 == 1,
                mainCode = (code shr 8 and 0b01111111).toUByte(),
                fatalCpuError = code shr 7 and 1 == 1,
                nonFatalCpuError = code shr 6 and 1 == 1,
                subCode = (code and 0b00111111).toUByte(),
                errorNetworkAddress = if (code shr 15 and 1 == 1) {
                    buffer.readUnsignedByte().toUByte()
                } else {
                    null
                },
                errorUnitAddress = if (code shr 15 and 1 == 1) {
                    buffer.readUnsignedByte().toUByte()
                } else {
                    null
                }
            )
        }
    }
}
