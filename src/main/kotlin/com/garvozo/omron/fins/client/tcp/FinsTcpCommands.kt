/*
 * Numeric FINS/TCP command codes, kept as Int and converted with toUInt() wherever they are
 * compared with header fields.
 */
package com.garvozo.omron.fins.client.tcp

internal object FinsTcpCommands {
  const val NODE_ADDRESS_DATA_SEND_CLIENT = 0
  const val NODE_ADDRESS_DATA_SEND_SERVER = 1
  const val FRAME_SEND = 2
  const val FRAME_SEND_ERROR_NOTIFICATION = 3
  const val CONNECTION_CONFIRMATION = 6
}
