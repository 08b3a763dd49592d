package com.garvozo.omron.fins.client

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration

/** A client of the PLC stand-in at 127.0.0.2:9600. */
fun tcpConfig(maxIdle: Duration = Duration.ofSeconds(15)) = FinsTcpClientConfig(
    hostname = "127.0.0.2",
    maxIdle = maxIdle,
    executor = SHARED_EXECUTOR,
    scheduler = SHARED_SCHEDULER,
    eventLoop = SHARED_EVENT_LOOP,
    wheelTimer = SHARED_WHEEL_TIMER,
)

/** Bound to 127.0.0.1:9600; the peer is the PLC stand-in unless another address is given. */
fun udpConfig(
    destinationNode: UByte = 1u,
    remoteAddress: String = "127.0.0.2",
    requestTimeout: Duration = Duration.ofSeconds(2),
) = FinsUdpClientConfig(
    bindAddress = "127.0.0.1",
    remoteAddress = remoteAddress,
    requestTimeout = requestTimeout,
    executor = SHARED_EXECUTOR,
    scheduler = SHARED_SCHEDULER,
    eventLoop = SHARED_EVENT_LOOP,
    wheelTimer = SHARED_WHEEL_TIMER,
    destinationNode = destinationNode,
)

/** What [block] prints to standard output. */
fun printedBy(block: () -> Unit): String {
    val out = System.out
    val captured = ByteArrayOutputStream()
    System.setOut(PrintStream(captured, true))
    try {
        block()
    } finally {
        System.setOut(out)
    }
    return captured.toString()
}
