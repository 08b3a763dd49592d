/*
 * Pairs a FINS/TCP header with its payload bytes, which default to an empty buffer.
 */
package com.garvozo.omron.fins.client.tcp.netty

import com.garvozo.omron.fins.client.tcp.FinsTcpHeader
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled

internal data class FinsTcpFrame(
    val header: FinsTcpHeader,
    val frameBytes: ByteBuf = Unpooled.EMPTY_BUFFER
)
