package com.garvozo.omron.fins.client.udp.fsm

import com.digitalpetri.strictmachine.Fsm
import com.garvozo.omron.fins.client.FinsUdpClientConfig
import com.garvozo.omron.fins.client.udp.fsm.UdpChannelFsmFactory.Event
import com.garvozo.omron.fins.client.udp.fsm.UdpChannelFsmFactory.State

import io.netty.channel.Channel

import kotlinx.coroutines.future.await

@Suppress("MemberVisibilityCanBePrivate")
class UdpChannelFsm(
    internal val fsm: Fsm<State, Event>
) {

    companion object {
        /**
         * Lets callers write UdpChannelFsm(config) to get a new machine from the factory.
         */
        operator fun invoke(config: FinsUdpClientConfig) = UdpChannelFsmFactory(config).newChannelFsm()
    }

    /**
     * Transition from [State.UNBOUND] to [State.BOUND].
     *
     * @return the bound [Channel].
     */
    suspend fun bind(): Channel {
        // Each call creates a new event with its own future, so concurrent binds each await their
        // own result.
        val event = Event.Bind()

        fsm.fireEvent(event)

        // A failed bind rethrows its exception here when awaited.
        return event.future.await()
    }

    /**
     * Transition from [State.BOUND] to [State.UNBOUND].
     */
    suspend fun unbind() {
        val event = Event.Unbind()

        fsm.fireEvent(event)

        event.future.await()
    }

    /**
     * Gets the [Channel].
     *
     * If [state] is [State.BOUND], returns the bound [Channel].
     *
     * Otherwise a GetChannel event is fired and its result is awaited.
     *
     * @return the bound [Channel].
     */
    suspend fun getChannel(): Channel {
        // When BOUND, the future stored under KEY_BIND_FUTURE is reused and no event is fired. In
        // any other state null falls through to awaitChannel.
        return fsm.getFromContext { ctx ->
            when {

                ctx.currentState() == State.BOUND ->
                    KEY_BIND_FUTURE[ctx].future

                else ->
                    null
            }
        }?.await() ?: awaitChannel()
    }

    val state: State
        get() = fsm.getFromContext { ctx -> ctx.currentState() }

    /**
     * Get the [Channel] by firing a GetChannel event.
     *
     * @return the [Channel], once the event's future completes.
     */
    private suspend fun awaitChannel(): Channel {
        val event = Event.GetChannel()

        fsm.fireEvent(event)

        return event.future.await()
    }

}
