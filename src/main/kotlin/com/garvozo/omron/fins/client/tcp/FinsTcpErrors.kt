/*
 * Maps FINS/TCP header error codes to readable text, which is used when building exception
 * messages for failed handshakes and error notifications.
 */
package com.garvozo.omron.fins.client.tcp

internal object FinsTcpErrors {
  private val ErrorMap: Map<UInt, String> =
    mapOf(
      0u to "normal",
      1u to "the header is not 'FINS'",
      2u to "the data length is too long",
      3u to "the command is not supported",
      0x20u to "all connections are in use",
      0x21u to "the specified node is already connected",
      0x22u to "attempt to access a protected node from an unspecified IP address",
      0x23u to "the client FINS node address is out of range",
      0x24u to "the same FINS node address is being used by the client and server",
      0x25u to "all the node address available for allocation have been used",
    )

  /**
   * A code missing from the map, such as 0x26, gives "unknown" rather than null, so callers can
   * concatenate the result directly.
   */
  fun lookup(errorCode: UInt): String = ErrorMap.getOrDefault(errorCode, "unknown")
}
