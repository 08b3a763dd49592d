package com.garvozo.omron.fins.client

import com.garvozo.omron.fins.FinsCommand
import com.garvozo.omron.fins.FinsResponse
import io.netty.channel.Channel

/**
 * A simple FINS client that allows for sending [FinsCommand] and receiving [FinsResponse]
 * from an OMRON PLC.
 */
interface FinsClient {

    val status: String

    suspend fun connect(): Channel

    suspend fun disconnect()

    /**
     * Suspends until a response is available; callers check its concrete FinsResponse subtype.
     */
    suspend fun sendCommand(command: FinsCommand): FinsResponse

}
