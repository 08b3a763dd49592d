/*
 * Serializes and parses the reply to a CPU unit status read, in this order: command code, response
 * code, status byte, mode byte, four 16-bit error and status words, and a 16-byte ASCII message.
 * Encode and decode walk the same field order and widths, so a change to one side must be matched
 * on the other. Decode throws DecoderException on an unexpected command code or mode byte.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.DecoderException

data class CpuUnitStatusReadResponse(
    override val responseCode: ResponseCode,
    val status: UByte,
    val mode: OperatingMode,
    val fatalErrorData: UShort,
    val nonFatalErrorData: UShort,
    val messageYesNoStatus: UShort,
    val errorCode: UShort,
    val errorMessage: String,
) : FinsResponse() {

    companion object {
        fun encode(response: CpuUnitStatusReadResponse, buffer: ByteBuf) {
            buffer.writeShort(CommandCodes.CPU_UNIT_STATUS_READ)
            ResponseCode.encode(response.responseCode, buffer)
            buffer.writeByte(response.status.toInt())
            // Modes map to fixed bytes 0x00, 0x02 and 0x04, and decode uses the same table, so a
            // new mode must be added in both places.
            buffer.writeByte(
                when (response.mode) {
                    OperatingMode.PROGRAM -> 0x00
                    OperatingMode.MONITOR -> 0x02
                    OperatingMode.RUN -> 0x04
                }
            )
            buffer.writeShort(response.fatalErrorData.toInt())
            buffer.writeShort(response.nonFatalErrorData.toInt())
            buffer.writeShort(response.messageYesNoStatus.toInt())
            buffer.writeShort(response.errorCode.toInt())
            // The message field is always exactly 16 bytes: longer text is cut, and shorter text
            // is padded with spaces, so "ERR" becomes ERR followed by 13 spaces.
            val messageBytes = response.errorMessage.toByteArray(Charsets.US_ASCII).let {
                when {
                    it.size == 16 -> it
                    it.size > 16 -> it.copyOf(16)
                    else -> it.copyOf(16).apply {
                        // pad to end with space
                        for (i in it.size until 16) {
                            // copyOf fills the new slots with zero bytes, and this loop overwrites
                            // them with spaces from the original length up to 16.
                            this[i] = 0x20
                        }
                    }
                }
            }
            buffer.writeBytes(messageBytes)
        }

        fun decode(buffer: ByteBuf): CpuUnitStatusReadResponse {
            val commandCode = buffer.readShort().toInt()

            if (commandCode != CommandCodes.CPU_UNIT_STATUS_READ) {
                throw DecoderException(
                    "expected command code 0x%x but received 0x%x".format(
                        CommandCodes.CPU_UNIT_STATUS_READ, commandCode
                    )
                )
            }

            val responseCode = ResponseCode.decode(buffer)
            val status = buffer.readUnsignedByte().toUByte()
            val modeCode = buffer.readByte().toInt()
            val mode = when (modeCode) {
                0x00 -> OperatingMode.PROGRAM
                0x02 -> OperatingMode.MONITOR
                0x04 -> OperatingMode.RUN
                else -> throw DecoderException("unexpected OperatingMode: 0x%x".format(modeCode))
            }
            val fatalErrorData = buffer.readUnsignedShort().toUShort()
            val nonFatalErrorData = buffer.readUnsignedShort().toUShort()
            val messageYesNoStatus = buffer.readUnsignedShort().toUShort()
            val errorCode = buffer.readUnsignedShort().toUShort()
            // The fixed 16 bytes are read unchanged, so padding spaces written by encode stay in
            // the string, and a round trip of "ERR" gives back 16 characters.
            val message = buffer.readBytes(16).let { messageBuffer ->
                messageBuffer.toString(Charsets.US_ASCII).also {
                    // readBytes returns a newly allocated buffer. It is released here after its
                    // bytes are copied into the string, so it does not leak.
                    messageBuffer.release()
                }
            }

            return CpuUnitStatusReadResponse(
                responseCode, status, mode,
                fatalErrorData, nonFatalErrorData,
                messageYesNoStatus, errorCode, message
            )
        }
    }
}
