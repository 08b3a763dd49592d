/*
 * Declares the source and destination network, node and unit addresses that each client
 * configuration must supply. It also holds process-wide executors, a scheduler, an event loop and
 * a timer, each created lazily on first access and then shared.
 */
package com.garvozo.omron.fins.client

import io.netty.channel.nio.NioEventLoopGroup
import io.netty.util.HashedWheelTimer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledThreadPoolExecutor

sealed class FinsClientConfig {
    abstract val sourceNetwork: UByte

    abstract val sourceNode: UByte

    abstract val sourceUnit: UByte

    abstract val destinationNetwork: UByte

    abstract val destinationNode: UByte

    abstract val destinationUnit: UByte
}

val SHARED_EXECUTOR: ExecutorService by lazy { Executors.newCachedThreadPool() }

val SHARED_SCHEDULER: ScheduledThreadPoolExecutor by lazy {
    val executor = ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors())
    // Delayed tasks still queued when the scheduler shuts down are dropped rather than run.
    executor.executeExistingDelayedTasksAfterShutdownPolicy = false
    executor
}

val SHARED_EVENT_LOOP: NioEventLoopGroup by lazy { NioEventLoopGroup(2) }

val SHARED_WHEEL_TIMER: HashedWheelTimer by lazy { HashedWheelTimer() }
