/*
 * Encodes and decodes a read request as a command code, a memory location and an item count.
 * decode reads the fields in the order encode writes them, so a round trip gives back an equal
 * data class.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.DecoderException

data class MemoryAreaReadCommand(val location: MemoryLocation, val numberOfItems: UShort) : FinsCommand() {

    companion object {
        fun encode(command: MemoryAreaReadCommand, buffer: ByteBuf) {
            buffer.writeShort(CommandCodes.MEMORY_AREA_READ)

            MemoryLocation.encode(command.location, buffer)

            buffer.writeShort(command.numberOfItems.toInt())
        }

        fun decode(buffer: ByteBuf): MemoryAreaReadCommand {
            val commandCode = buffer.readShort()
                    .toInt()

            if (commandCode != CommandCodes.MEMORY_AREA_READ) {
                throw DecoderException(String.format("expected command code 0x%x but received 0x%x", CommandCodes.MEMORY_AREA_READ, commandCode))
            }

            val location = MemoryLocation.decode(buffer)

            // readUnsignedShort yields 0 to 65535, so toUShort never loses bits: a raw 0xFFFF
            // decodes to 65535u, not -1.
            val numberOfItems = buffer.readUnsignedShort()
                    .toUShort()

            return MemoryAreaReadCommand(location, numberOfItems)
        }
    }
}
