/*
 * Selects the encoder or decoder for each FINS command type. Encoding dispatches on the runtime
 * subtype and hands off to that subtype's companion encode. Decoding reads the two-byte command
 * code without consuming it, then lets the matching subtype decoder parse the whole command from
 * the same buffer.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.DecoderException

sealed class FinsCommand {
    companion object {
        fun encode(command: FinsCommand, buffer: ByteBuf) {
            when (command) {
                is MemoryAreaReadCommand -> MemoryAreaReadCommand.encode(command, buffer)
                is MemoryAreaWriteCommand -> MemoryAreaWriteCommand.encode(command, buffer)
                is MemoryAreaFillCommand -> MemoryAreaFillCommand.encode(command, buffer)
                is MultipleMemoryAreaReadCommand -> MultipleMemoryAreaReadCommand.encode(command, buffer)
                is MemoryAreaTransferCommand -> MemoryAreaTransferCommand.encode(command, buffer)
                is RunCommand -> RunCommand.encode(command, buffer)
                is StopCommand -> StopCommand.encode(command, buffer)
                is CpuUnitStatusReadCommand -> CpuUnitStatusReadCommand.encode(command, buffer)
            }
        }
        
        fun decode(buffer: ByteBuf): FinsCommand {
            // peek the command code without advancing the reader index
            val mainCode = buffer.getShort(buffer.readerIndex()).toInt()
            
            return when (mainCode) {
                CommandCodes.MEMORY_AREA_READ -> MemoryAreaReadCommand.decode(buffer)
                CommandCodes.MEMORY_AREA_WRITE -> MemoryAreaWriteCommand.decode(buffer)
                CommandCodes.MEMORY_AREA_FILL -> MemoryAreaFillCommand.decode(buffer)
                CommandCodes.MULTIPLE_MEMORY_AREA_READ -> MultipleMemoryAreaReadCommand.decode(buffer)
                CommandCodes.MEMORY_AREA_TRANSFER -> MemoryAreaTransferCommand.decode(buffer)
                CommandCodes.RUN -> RunCommand.decode(buffer)
                CommandCodes.STOP -> StopCommand.decode(buffer)
                CommandCodes.CPU_UNIT_STATUS_READ -> CpuUnitStatusReadCommand.decode(buffer)
                else -> throw DecoderException("unsupported command: 0x%x".format(mainCode))
            }
        }
    }
}
