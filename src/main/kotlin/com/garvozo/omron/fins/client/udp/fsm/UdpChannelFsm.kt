/*
 * Wraps a state machine that manages a Netty UDP channel and turns its event-and-future protocol
 * into suspending calls. Each call creates an event, fires it into the machine, then suspends on
 * that event's future until the machine completes it. The machine, not this class, decides when a
 * channel is produced or released. The companion invoke builds the machine from the client config
 * and coroutine scope through the factory.
 */
package com.garvozo.omron.fins.client.udp.fsm

import com.digitalpetri.strictmachine.Fsm
import com.garvozo.omron.fins.client.FinsUdpClientConfig
import com.garvozo.omron.fins.client.udp.fsm.UdpChannelFsmFactory.Event
import com.garvozo.omron.fins.client.udp.fsm.UdpChannelFsmFactory.State
import io.netty.channel.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await

class UdpChannelFsm internal constructor(
    internal val fsm: Fsm<State, Event>,
) {
    suspend fun bind(): Channel {
        val event = Event.Bind()

        fsm.fireEvent(event)

        return event.future.await()
    }

    suspend fun unbind() {
        val event = Event.Unbind()

        fsm.fireEvent(event)

        return event.future.await()
    }

    suspend fun getChannel(): Channel {
        // Reuse the existing bind future when already bound, otherwise ask the FSM for a channel.
        val bindFuture = fsm.getFromContext { ctx ->
            if (ctx.currentState() == State.BOUND) {
                KEY_BIND_FUTURE[ctx].future
            } else {
                null
            }
        }

        // When the state is not BOUND the lambda yields null, so the elvis operator falls through
        // to firing a GetChannel event. A failed future makes await throw rather than return.
        return bindFuture?.await() ?: awaitChannel()
    }

    val state: State get() = fsm.getFromContext { it.currentState() }

    private suspend fun awaitChannel(): Channel {
        val event = Event.GetChannel()

        fsm.fireEvent(event)

        return event.future.await()
    }

    companion object {
        operator fun invoke(
            config: FinsUdpClientConfig,
            coroutineScope: CoroutineScope,
        ): UdpChannelFsm {

            return UdpChannelFsmFactory(config, coroutineScope).newChannelFsm()
        }
    }
}
