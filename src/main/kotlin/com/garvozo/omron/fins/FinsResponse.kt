/*
 * Encodes and decodes FINS responses by handing each one to the matching per-command response
 * type. Encoding picks the handler by the response's runtime subtype. Decoding reads the two-byte
 * command code at the reader index without moving it, so the chosen decoder starts at the same
 * position. Codes with no branch throw DecoderException.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.DecoderException

/**
 * Every subtype must expose a response code through responseCode.
 */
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

        /**
         * The buffer needs at least two readable bytes at the reader index. getShort reads them in
         * the buffer's byte order, which is big-endian unless the buffer was created otherwise.
         */
        fun decode(buffer: ByteBuf): FinsResponse {
            // peek at the command code without consuming it
            val c = buffer.getShort(buffer.readerIndex()).toInt()

            // The format call prints the code in lower-case hex in the exception message.
            return when(c) {
                CommandCodes.MEMORY_AREA_READ -> MemoryAreaReadResponse.decode(buffer)
                CommandCodes.MEMORY_AREA_WRITE -> MemoryAreaWriteResponse.decode(buffer)
                CommandCodes.MEMORY_AREA_FILL -> MemoryAreaFillResponse.decode(buffer)
                CommandCodes.MULTIPLE_MEMORY_AREA_READ -> MultipleMemoryAreaReadResponse.decode(buffer)
                CommandCodes.MEMORY_AREA_TRANSFER -> MemoryAreaTransferResponse.decode(buffer)
                CommandCodes.RUN -> RunResponse.decode(buffer)
                CommandCodes.STOP -> StopResponse.decode(buffer)
                CommandCodes.CPU_UNIT_STATUS_READ -> CpuUnitStatusReadResponse.decode(buffer)
                else -> { throw DecoderException("unsupported command: 0x%x".format(c)) }
            }
        }
    }
}
