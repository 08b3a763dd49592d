/*
 * Requests several memory locations in one command: encode writes the command code and then each
 * location's four bytes in list order, and decode reads locations until the buffer is exhausted.
 * There is no count field, so the buffer must contain exactly this command.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.DecoderException

/**
 * 0x0104 Multiple Memory Area Read Command
 */
data class MultipleMemoryAreaReadCommand(
    val locations: List<MemoryLocation>,
) : FinsCommand() {

    companion object {
        private const val commandCode = CommandCodes.MULTIPLE_MEMORY_AREA_READ

        fun encode(command: MultipleMemoryAreaReadCommand, buffer: ByteBuf) {
            buffer.writeShort(commandCode)
            command.locations.forEach {
                MemoryLocation.encode(it, buffer)
            }
        }

        fun decode(buffer: ByteBuf): MultipleMemoryAreaReadCommand {
            val decodedCode = buffer.readShort().toInt()

            if (decodedCode != commandCode) {
                throw DecoderException(
                    "expected command code 0x%x but received 0x%x".format(commandCode, decodedCode)
                )
            }

            val locations = buildList {
                // Eight remaining bytes yield two locations; a leftover of one to three bytes
                // makes the next read throw from Netty's bounds check.
                while (buffer.readableBytes() > 0) {
                    add(MemoryLocation.decode(buffer))
                }
            }

            return MultipleMemoryAreaReadCommand(locations)
        }
    }
}
