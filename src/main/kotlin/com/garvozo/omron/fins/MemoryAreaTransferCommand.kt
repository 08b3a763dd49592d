/*
 * Encodes and decodes a transfer command that carries two memory locations and an item count. The
 * layout is command code, source location, destination location, then count. The two locations
 * share a type, so only their order tells them apart.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.DecoderException

data class MemoryAreaTransferCommand(val source: MemoryLocation, val destination: MemoryLocation, val numberOfItems: UShort) : FinsCommand() {

    companion object {
        fun encode(command: MemoryAreaTransferCommand, buffer: ByteBuf) {
            buffer.writeShort(CommandCodes.MEMORY_AREA_TRANSFER)

            MemoryLocation.encode(command.source, buffer)

            MemoryLocation.encode(command.destination, buffer)

            buffer.writeShort(command.numberOfItems.toInt())
        }

        fun decode(buffer: ByteBuf): MemoryAreaTransferCommand {
            val commandCode = buffer.readShort()
                    .toInt()

            if (commandCode != CommandCodes.MEMORY_AREA_TRANSFER) {
                throw DecoderException(String.format("expected command code 0x%x but received 0x%x", CommandCodes.MEMORY_AREA_TRANSFER, commandCode))
            }

            // Source must be decoded before destination to match encode. Swapping these two calls
            // would still parse, but it would silently swap source and destination in the result.
            val source = MemoryLocation.decode(buffer)

            val destination = MemoryLocation.decode(buffer)

            val numberOfItems = buffer.readUnsignedShort()
                    .toUShort()

            return MemoryAreaTransferCommand(source, destination, numberOfItems)
        }
    }
}
