/*
 * Runs one FINS memory-area read over UDP. It builds a client config from command-line arguments
 * and the shared executors, connects, sends a single read command, and prints the command and its
 * response. It then disconnects and shuts down the shared resources.
 */
package com.garvozo.omron.fins.client.udp

import com.garvozo.omron.fins.MemoryAreaReadCommand
import com.garvozo.omron.fins.MemoryLocation
import com.garvozo.omron.fins.client.FinsUdpClientConfig
import com.garvozo.omron.fins.client.SHARED_EVENT_LOOP
import com.garvozo.omron.fins.client.SHARED_EXECUTOR
import com.garvozo.omron.fins.client.SHARED_SCHEDULER
import com.garvozo.omron.fins.client.SHARED_WHEEL_TIMER

import kotlinx.coroutines.runBlocking

/**
 * runBlocking keeps main alive until the client calls return, and its coroutine scope is handed to
 * the client.
 */
fun main(args: Array<String>) = runBlocking<Unit> {
    // Each address falls back to a fixed default when its argument is missing, so args may hold
    // zero, one or two entries.
    val config = FinsUdpClientConfig(
        remoteAddress = args.getOrElse(0) { "10.100.70.6" },
        bindAddress = args.getOrElse(1) { "10.10.70.22" },
        executor = SHARED_EXECUTOR,
        scheduler = SHARED_SCHEDULER,
        eventLoop = SHARED_EVENT_LOOP,
        wheelTimer = SHARED_WHEEL_TIMER,
        destinationNode = 6u,
        sourceNode = 22u
    )

    val client = FinsUdpClient(config, this)

    try {
        client.connect()

        // Asks for four items starting at word 0, bit 0 of the given area.
        val command = MemoryAreaReadCommand(
            location = MemoryLocation(
                areaCode = 0xB0u,
                wordAddress = 0u,
                bitAddress = 0u
            ),
            numberOfItems = 4u
        )

        println("command: $command")

        val response = client.sendCommand(command)

        println("response: $response")
    } finally {
        client.disconnect()

        // The shared executors, event loop and timer were passed to the client in its config, so
        // they are shut down only after disconnect, which runs even when the request fails.
        SHARED_EXECUTOR.shutdownNow()
        SHARED_SCHEDULER.shutdownNow()
        SHARED_EVENT_LOOP.shutdownGracefully()
        SHARED_WHEEL_TIMER.stop()
    }
}
