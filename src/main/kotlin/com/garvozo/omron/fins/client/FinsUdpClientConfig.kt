/*
 * Holds the settings for a FINS client over UDP: local bind and remote endpoints (port 9600 unless
 * set), a two-second default request timeout, the Netty and JDK threading objects, and source and
 * destination addresses.
 */
package com.garvozo.omron.fins.client

import io.netty.channel.EventLoopGroup
import io.netty.util.HashedWheelTimer
import java.time.Duration
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/**
 * The six address fields override members of FinsClientConfig, so code holding only the base type
 * can read them; each defaults to network 0, node 1, unit 0.
 */
data class FinsUdpClientConfig(
    val bindAddress: String,
    val bindPort: UShort = 9_600u,
    val remoteAddress: String,
    val remotePort: UShort = 9_600u,
    val requestTimeout: Duration = Duration.ofSeconds(2),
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
