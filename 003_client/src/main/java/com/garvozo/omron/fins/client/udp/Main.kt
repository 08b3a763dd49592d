package com.garvozo.omron.fins.client.udp

import com.garvozo.omron.fins.MemoryAreaReadCommand
import com.garvozo.omron.fins.MemoryLocation
import com.garvozo.omron.fins.client.FinsUdpClientConfig
import com.garvozo.omron.fins.client.SHARED_EVENT_LOOP
import com.garvozo.omron.fins.client.SHARED_EXECUTOR
import com.garvozo.omron.fins.client.SHARED_SCHEDULER
import com.garvozo.omron.fins.client.SHARED_WHEEL_TIMER

import kotlinx.coroutines.runBlocking

fun main() = runBlocking<Unit> {
    val config = FinsUdpClientConfig(
        host = "10.100.70.6",
        localHost = "10.10.70.22",
        executor = SHARED_EXECUTOR,
        scheduledExecutor = SHARED_SCHEDULER,
        eventLoop = SHARED_EVENT_LOOP,
        wheelTimer = SHARED_WHEEL_TIMER,
        destinationNode = 6,
        sourceNode = 22
    )

    val client = FinsUdpClient(config)

    client.connect()

    // Reads 4 items from address 0, bit offset 0, of memory area 0xB0.
    val command = MemoryAreaReadCommand(
        location = MemoryLocation(
            memoryArea = 0xB0.toByte(),
            address = 0,
            bitOffset = 0,
            items = 4
        ),
        sid = 10
    )

    println("command: $command")

    // Suspends until the response for this command arrives.
    val response = client.sendCommand(command)

    println("response: $response")

    client.disconnect()

    // The shared executors, event loop and timer were passed to the client in its config, so they
    // are shut down only after disconnect.
    SHARED_EXECUTOR.shutdownNow()
    SHARED_SCHEDULER.shutdownNow()
    SHARED_EVENT_LOOP.shutdownGracefully()
    SHARED_WHEEL_TIMER.stop()
}
