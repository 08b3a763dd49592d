/*
 * Represents the stop command as a single object with no fields, so decode returns that same
 * instance. The encoded body is the stop command code followed by the fixed program number 0xFFFF.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.DecoderException

object StopCommand : FinsCommand() {
    fun encode(command: StopCommand, buffer: ByteBuf) {
        buffer.writeShort(CommandCodes.STOP)
        buffer.writeShort(0xFFFF)
    }

    fun decode(buffer: ByteBuf): StopCommand {
        val commandCode = buffer.readShort().toInt()
        if (commandCode != CommandCodes.STOP) {
            throw DecoderException(
                String.format(
                    "expected command code 0x%x but received 0x%x",
                    CommandCodes.STOP,
                    commandCode
                )
            )
        }
        // Only the program number 0xFFFF is accepted and any other value fails with
        // DecoderException, so decode accepts exactly what encode writes.
        val programNumber = buffer.readUnsignedShort()
        if (programNumber != 0xFFFF) {
            throw DecoderException(
                String.format(
                    "expected program number 0xFF but received 0x%x",
                    programNumber
                )
            )
        }

        return StopCommand
    }
}
