/*
 * Represents the run command, whose body is the command code followed by one byte that selects the
 * mode to start in. encode maps MONITOR to 0x02 and RUN to 0x04, and decode maps those two bytes
 * back.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.DecoderException

data class RunCommand(val mode: OperatingMode) : FinsCommand() {
    /**
     * PROGRAM is rejected at construction, so every instance that reaches encode holds MONITOR or
     * RUN.
     */
    init {
        require(mode != OperatingMode.PROGRAM) { "mode must be MONITOR or RUN" }
    }

    companion object {
        fun encode(command: RunCommand, buffer: ByteBuf) {
            buffer.writeShort(CommandCodes.RUN)
            buffer.writeByte(
                when (command.mode) {
                    OperatingMode.MONITOR -> 0x02
                    OperatingMode.RUN -> 0x04
                    else -> throw IllegalStateException("unexpected OperatingMode: ${command.mode}")
                }
            )
        }

        fun decode(buffer: ByteBuf): RunCommand {
            val commandCode = buffer.readShort().toInt()
            if (commandCode != CommandCodes.RUN) {
                throw DecoderException(
                    String.format(
                        "expected command code 0x%x but received 0x%x",
                        CommandCodes.RUN,
                        commandCode
                    )
                )
            }
            // Any byte other than 0x02 or 0x04 fails here with DecoderException before the
            // constructor's check is reached.
            val mode = when (val m = buffer.readUnsignedByte().toInt()) {
                0x02 -> OperatingMode.MONITOR
                0x04 -> OperatingMode.RUN
                else -> throw DecoderException(String.format("unexpected OperatingMode: 0x%x", m))
            }

            return RunCommand(mode)
        }
    }
}
