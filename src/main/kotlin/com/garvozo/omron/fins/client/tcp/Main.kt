package com.garvozo.omron.fins.client.tcp

import com.garvozo.omron.fins.MemoryAreaReadCommand
import com.garvozo.omron.fins.MemoryLocation
import com.garvozo.omron.fins.client.FinsTcpClientConfig
import com.garvozo.omron.fins.client.SHARED_EVENT_LOOP
import com.garvozo.omron.fins.client.SHARED_EXECUTOR
import com.garvozo.omron.fins.client.SHARED_SCHEDULER
import com.garvozo.omron.fins.client.SHARED_WHEEL_TIMER
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    // runBlocking keeps main from returning until everything in this block, from the request to
    // the shutdown, has finished.
    runBlocking {
        val config = FinsTcpClientConfig(
            hostname = args.getOrElse(0) { "10.10.70.22" },
            port = 9600u,
            executor = SHARED_EXECUTOR,
            scheduler = SHARED_SCHEDULER,
            eventLoop = SHARED_EVENT_LOOP,
            wheelTimer = SHARED_WHEEL_TIMER,
            destinationNode = 0u,
            sourceNode = 22u
        )

        val client = FinsTcpClient(config, this)

        try {
            client.connect()

            // Read one word at address 0 of memory area 0x89
            val command = MemoryAreaReadCommand(
                MemoryLocation(0x89u, 0u),
                1u
            )
            println("command: $command")

            val response = client.sendCommand(command)
            println("response: ${response}")
        } finally {
            client.disconnect()

            // Disconnect, also after a failed request, before stopping these shared resources,
            // because the client runs on them, and any other client that uses them stops working
            // too.
            SHARED_EXECUTOR.shutdownNow()
            SHARED_SCHEDULER.shutdownNow()
            SHARED_EVENT_LOOP.shutdownGracefully()
            SHARED_WHEEL_TIMER.stop()
        }
    }
}
