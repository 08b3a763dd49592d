/*
 * Encodes and decodes a fill command as a command code, a memory location, an item count and a
 * 16-bit value, in that order. decode throws DecoderException when the leading code is not the
 * fill code.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.DecoderException

data class MemoryAreaFillCommand(val location: MemoryLocation, val numberOfItems: UShort, val data: Short) : FinsCommand() {

    companion object {
        fun encode(command: MemoryAreaFillCommand, buffer: ByteBuf) {
            buffer.writeShort(CommandCodes.MEMORY_AREA_FILL)

            MemoryLocation.encode(command.location, buffer)

            // toInt then writeShort keeps the low 16 bits, so 65535u goes out as 0xFFFF, and
            // decode's readUnsignedShort turns that back into 65535.
            buffer.writeShort(command.numberOfItems.toInt())
            buffer.writeShort(command.data.toInt())
        }

        fun decode(buffer: ByteBuf): MemoryAreaFillCommand {
            val commandCode = buffer.readShort()
                    .toInt()

            if (commandCode != CommandCodes.MEMORY_AREA_FILL) {
                throw DecoderException(String.format("expected command code 0x%x but received 0x%x", CommandCodes.MEMORY_AREA_FILL, commandCode))
            }

            val location = MemoryLocation.decode(buffer)

            val numberOfItems = buffer.readUnsignedShort()
                    .toUShort()

            val data = buffer.readShort()

            return MemoryAreaFillCommand(location, numberOfItems, data)
        }
    }
}
