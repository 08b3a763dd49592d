package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.DecoderException

sealed class FinsResponse {
    abstract val responseCode: ResponseCode

    companion object {
        /**
         * A new FinsResponse subtype needs a branch here and its command code in decode.
         */
        fun encode(response: FinsResponse, buffer: ByteBuf) {
            when (response) {
                is MemoryAreaReadResponse -> MemoryAreaReadResponse.encode(response, buffer)
                is MemoryAreaWriteResponse -> MemoryAreaWriteResponse.encode(response, buffer)
                is MemoryAreaFillResponse -> MemoryAreaFillResponse.encode(response, buffer)
                is MultipleMemoryAreaReadResponse -> MultipleMemoryAreaReadResponse.encode(response, buffer)
                is MemoryAreaTransferResponse -> MemoryAreaTransferResponse.encode(response, buffer)
                is RunResponse -> RunResponse.encode(response, buffer)
                is StopResponse -> StopResponse.encode(response, buffer)
                is CpuUnitStatusReadResponse -> CpuUnitStatusReadResponse.encode(response, buffer)
            }
        }

        fun decode(buffer: ByteBuf): FinsResponse {
            // peek at the command code without consuming it
            val c = buffer.getShort(buffer.readerIndex()).toInt()

            return when(c) {
                0x0101 -> MemoryAreaReadResponse.decode(buffer)
                0x0102 -> MemoryAreaWriteResponse.decode(buffer)
                0x0103 -> MemoryAreaFillResponse.decode(buffer)
                0x0104 -> MultipleMemoryAreaReadResponse.decode(buffer)
                0x0105 -> MemoryAreaTransferResponse.decode(buffer)
                0x0401 -> RunResponse.decode(buffer)
                0x0402 -> StopResponse.decode(buffer)
                0x0601 -> CpuUnitStatusReadResponse.decode(buffer)
                else -> { throw DecoderException("unsupported command: 0x%x".format(c)) }
            }
        }
    }
}
