/*
 * Pairs one FINS header with one command and writes them header first, then command; decode reads
 * them back in that same order from one shared buffer.
 */
package com.garvozo.omron.fins

import io.netty.buffer.ByteBuf

data class FinsCommandFrame(val header: FinsHeader, val command: FinsCommand) {
    companion object {
        fun encode(frame: FinsCommandFrame, buffer: ByteBuf) {
            FinsHeader.encode(frame.header, buffer)
            FinsCommand.encode(frame.command, buffer)
        }
        
        fun decode(buffer: ByteBuf): FinsCommandFrame {
            val header = FinsHeader.decode(buffer)
            val command = FinsCommand.decode(buffer)
            return FinsCommandFrame(header, command)
        }
    }
}
