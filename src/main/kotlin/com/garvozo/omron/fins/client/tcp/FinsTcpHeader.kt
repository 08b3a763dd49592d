/*
 * Builds, writes and reads the fixed FINS/TCP header that comes before every frame on the
 * connection. decode checks the magic and reads three 32-bit fields. Depending on the command, it
 * then reads one or two node-address fields and passes everything to the constructor, and the
 * constructor's checks always accept what decode reads. encode writes the same fields back and
 * appends each node address only when it is non-null.
 */
package com.garvozo.omron.fins.client.tcp

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.DecoderException

/**
 * Header for FINS/TCP frames. Includes optional `clientNodeAddress` and `serverNodeAddress` for
 * commands 0 and 1. This data class throws an exception if a node address required by the
 * command is missing.
 */
internal data class FinsTcpHeader(
  val length: UInt,
  val command: UInt,
  val errorCode: UInt,
  val clientNodeAddress: UInt? = null,
  val serverNodeAddress: UInt? = null,
) {
  /**
   * Other commands, such as FRAME_SEND, are not checked and may leave both addresses null.
   */
  init {
    when (command) {
      FinsTcpCommands.NODE_ADDRESS_DATA_SEND_CLIENT.toUInt() -> {
        requireNotNull(clientNodeAddress) { "clientNodeAddress required when command==0" }
      }
      FinsTcpCommands.NODE_ADDRESS_DATA_SEND_SERVER.toUInt() -> {
        requireNotNull(clientNodeAddress) { "clientNodeAddress required when command==0" }
        requireNotNull(serverNodeAddress) { "serverNodeAddress required when command==1" }
      }
    }
  }

  companion object {
    // "FINS" in ASCII
    const val MAGIC_BYTES = 0x46494E53

    fun encode(header: FinsTcpHeader, buffer: ByteBuf) {
      buffer.writeInt(MAGIC_BYTES)
      // The length value counts the bytes after itself: the command, the error code, any node
      // addresses and the payload.
      buffer.writeInt(header.length.toInt())
      buffer.writeInt(header.command.toInt())
      buffer.writeInt(header.errorCode.toInt())
      header.clientNodeAddress?.let { buffer.writeInt(it.toInt()) }
      header.serverNodeAddress?.let { buffer.writeInt(it.toInt()) }
    }

    /**
     * The buffer needs at least 16 readable bytes, or 20 for command 0 and 24 for command 1; a
     * shorter buffer makes Netty's read calls throw.
     */
    fun decode(buffer: ByteBuf): FinsTcpHeader {
      val magic = buffer.readInt()
      if (magic != MAGIC_BYTES) {
        throw DecoderException("wrong magic bytes: 0x%x".format(magic))
      }

      val length = buffer.readUnsignedInt().toUInt()
      val command = buffer.readUnsignedInt().toUInt()
      val errorCode = buffer.readUnsignedInt().toUInt()

      val clientNodeAddress: UInt? =
        when (command) {
          FinsTcpCommands.NODE_ADDRESS_DATA_SEND_CLIENT.toUInt(),
          FinsTcpCommands.NODE_ADDRESS_DATA_SEND_SERVER.toUInt() ->
            buffer.readUnsignedInt().toUInt()
          else -> null
        }

      val serverNodeAddress: UInt? =
        if (command == FinsTcpCommands.NODE_ADDRESS_DATA_SEND_SERVER.toUInt()) {
          buffer.readUnsignedInt().toUInt()
        } else {
          null
        }

      return FinsTcpHeader(length, command, errorCode, clientNodeAddress, serverNodeAddress)
    }
  }
}
