/*
 * Holds the settings for a FINS client over TCP: the target host and port, an optional local
 * address, connect and request timeouts, an idle limit, lazy and persistent flags, the threads and
 * timers it runs on, and the FINS source and destination addresses.
 */
package com.garvozo.omron.fins.client

import io.netty.channel.EventLoopGroup
import io.netty.util.HashedWheelTimer
import java.time.Duration
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/**
 * Callers must pass hostname, executor, scheduler, eventLoop and wheelTimer, since only these have
 * no defaults; both address triples default to network 0, node 1, unit 0.
 */
data class FinsTcpClientConfig(

    val hostname: String,

    val port: UShort = 9600u,

    val localAddress: String? = null,

    val connectTimeout: Duration = Duration.ofSeconds(2),

    val requestTimeout: Duration = Duration.ofSeconds(2),

    val maxIdle: Duration = Duration.ofSeconds(15),

    val lazy: Boolean = false,

    val persistent: Boolean = true,


    val executor: Executor,

    val scheduler: ScheduledExecutorService,

    val eventLoop: EventLoopGroup,

    val wheelTimer: HashedWheelTimer,

    override val sourceNetwork: UByte = 0u,
    override val sourceNode: UByte = 1u,
    override val sourceUnit: UByte = 0u,
    override val destinationNetwork: UByte = 0u,
    override val destinationNode: UByte = 1u,
    override val destinationUnit: UByte = 0u

) : FinsClientConfig()
