/*
 * Carries a memory area write. Encode writes the command code, the four-byte MemoryLocation, the
 * item count and the raw data bytes in that order, and decode reads them back in the same order.
 * The data has no length prefix, so decode treats every remaining readable byte as data and the
 * buffer must hold exactly one command.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.DecoderException

/**
 * 0x0102 memory area write command
 */
data class MemoryAreaWriteCommand(
    val location: MemoryLocation,
    val numberOfItems: UShort,
    val data: ByteArray
) : FinsCommand() {

    // Compare the data array by content rather than by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MemoryAreaWriteCommand

        if (location != other.location) return false
        if (numberOfItems != other.numberOfItems) return false
        if (!data.contentEquals(other.data)) return false

        return true
    }

    /**
     * Hashes the data by content to match equals, so two commands with equal bytes produce the
     * same hash.
     */
    override fun hashCode(): Int {
        var result = location.hashCode()
        result = 31 * result + numberOfItems.hashCode()
        result = 31 * result + data.contentHashCode()
        return result
    }

    companion object {
        private const val commandCode = CommandCodes.MEMORY_AREA_WRITE

        fun encode(command: MemoryAreaWriteCommand, buffer: ByteBuf) {
            buffer.writeShort(commandCode)
            MemoryLocation.encode(command.location, buffer)
            buffer.writeShort(command.numberOfItems.toInt())
            buffer.writeBytes(command.data)
        }

        fun decode(buffer: ByteBuf): MemoryAreaWriteCommand {
            val decodedCode = buffer.readShort().toInt()

            if (decodedCode != commandCode) {
                throw DecoderException(
                    "expected command code 0x%x but received 0x%x".format(commandCode, decodedCode)
                )
            }

            val location = MemoryLocation.decode(buffer)
            val numberOfItems = buffer.readUnsignedShort().toUShort()
            // numberOfItems is not checked against this length; an empty remainder gives an empty
            // array.
            val data = ByteArray(buffer.readableBytes()).also {
                buffer.readBytes(it)
            }

            return MemoryAreaWriteCommand(location, numberOfItems, data)
        }
    }
}
