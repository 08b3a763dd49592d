@file:JvmName("UdpChannelFsmFactoryKt")

package com.garvozo.omron.fins.client.udp.fsm

import com.digitalpetri.fsm.FsmContext

/**
 * Holds the bind future. getChannel reads it only while the FSM is BOUND.
 */
val KEY_BIND_FUTURE =
    FsmContext.Key("bindFuture", UdpChannelFsmFactory.BindFuture::class.java)

val KEY_UNBIND_FUTURE =
    FsmContext.Key("unbindFuture", UdpChannelFsmFactory.UnbindFuture::class.java)
