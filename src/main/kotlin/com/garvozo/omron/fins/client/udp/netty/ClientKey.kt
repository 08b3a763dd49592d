/*
 * Identifies one client by its source and destination network, node and unit.
 */
package com.garvozo.omron.fins.client.udp.netty

internal data class ClientKey(
    val source: Triple<UByte, UByte, UByte>,
    val destination: Triple<UByte, UByte, UByte>
)
