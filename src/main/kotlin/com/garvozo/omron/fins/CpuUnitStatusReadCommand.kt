/*
 * Encodes and decodes the CPU unit status read command, whose body is only its 2-byte command
 * code. Decoding returns the one shared instance.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.DecoderException

object CpuUnitStatusReadCommand : FinsCommand() {

    fun encode(command: CpuUnitStatusReadCommand, buffer: ByteBuf) {
        buffer.writeShort(CommandCodes.CPU_UNIT_STATUS_READ)
    }

    fun decode(buffer: ByteBuf): CpuUnitStatusReadCommand {
        val commandCode = buffer.readShort().toInt()

        // A different code means the buffer holds another message, so decoding fails here and does
        // not return the instance.
        if (commandCode != CommandCodes.CPU_UNIT_STATUS_READ) {
            throw DecoderException(
                "expected command code 0x%x but received 0x%x".format(
                    CommandCodes.CPU_UNIT_STATUS_READ, commandCode
                )
            )
        }

        return CpuUnitStatusReadCommand
    }

}
