/*
 * Builds a state machine that runs one FINS UDP channel through UNBOUND, BINDING, BOUND and
 * UNBINDING and back to UNBOUND. Callers fire Bind, Unbind and GetChannel events that carry their
 * own futures. Handlers link those futures to one shared BindFuture or UnbindFuture kept in the
 * FSM context, so requests that arrive during the same bind or unbind all get the same result. The
 * bind and unbind work runs in coroutines on the given scope, and each coroutine fires
 * BindSuccess, BindFailure or UnbindSuccess back into the same machine. Requests that clash with a
 * transition in progress are shelved and replayed once it ends.
 */
package com.garvozo.omron.fins.client.udp.fsm

import com.digitalpetri.strictmachine.FsmContext
import com.digitalpetri.strictmachine.dsl.FsmBuilder
import com.garvozo.omron.fins.client.FinsUdpClientConfig
import com.garvozo.omron.fins.client.udp.FinsUdpChannelManager
import io.netty.channel.Channel
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Set when BINDING is entered and read while BINDING and BOUND; it is removed only on BindFailure,
 * and a new bind replaces it.
 */
val KEY_BIND_FUTURE = FsmContext.Key("bindFuture", UdpChannelFsmFactory.BindFuture::class.java)
/**
 * Set when UNBINDING is entered and read until UnbindSuccess; the next unbind replaces it.
 */
val KEY_UNBIND_FUTURE = FsmContext.Key("unbindFuture", UdpChannelFsmFactory.UnbindFuture::class.java)

class UdpChannelFsmFactory(private val config: FinsUdpClientConfig, private val coroutineScope: CoroutineScope) {

    // Each caller or shared future in this factory is completed or chained on this executor, never
    // directly inside the state machine action.
    private val executor: Executor = config.executor

    fun newChannelFsm(): UdpChannelFsm {
        return newChannelFsm(State.UNBOUND) { _ -> }
    }

    // builderReceiver runs after the four standard states are set up and before build, so it can
    // add transitions; the machine may start in any State.
    internal fun newChannelFsm(initialState: State, builderReceiver: (FsmBuilder<State, Event>) -> Unit): UdpChannelFsm {
        val builder = FsmBuilder<State, Event>(config.executor, UdpChannelFsm::class.java.name)
        configureUnboundState(builder)
        configureBindingState(builder)
        configureBoundState(builder)
        configureUnbindingState(builder)
        builderReceiver(builder)
        return UdpChannelFsm(builder.build(initialState))
    }

    private fun configureUnboundState(
        fsmBuilder: FsmBuilder<State, Event>
    ) {
        fsmBuilder
            .`when`(State.UNBOUND)
            .on(Event.Bind::class.java)
            .transitionTo(State.BINDING)

        // A GetChannel while UNBOUND fails at once with "not bound" and does not start a bind.
        fsmBuilder
            .onInternalTransition(State.UNBOUND)
            .via(Event.GetChannel::class.java)
            .execute { ctx ->
                val e = ctx.event() as Event.GetChannel
                executor.execute {
                    e.future.completeExceptionally(
                        IllegalStateException("not bound")
                    )
                }
            }

        // An Unbind while UNBOUND succeeds at once, so repeated unbinds are harmless.
        fsmBuilder
            .onInternalTransition(State.UNBOUND)
            .via(Event.Unbind::class.java)
            .execute { ctx ->
                val e = ctx.event() as Event.Unbind
                executor.execute {
                    e.future.complete(Unit)
                }
            }
    }

    private fun configureBindingState(
        fsmBuilder: FsmBuilder<State, Event>
    ) {
        // Creates the shared bind future and links the caller's future to it. The future is stored
        // in the context before bind launches, so the BindSuccess and BindFailure handlers always
        // find it.
        fsmBuilder
            .onTransitionTo(State.BINDING)
            .from(State.UNBOUND)
            .via(Event.Bind::class.java)
            .execute { ctx ->
                val bindFutureRef = BindFuture()

                val e = ctx.event() as Event.Bind
                executor.execute {
                    bindFutureRef.future.whenComplete { channel, ex ->
                        if (ex == null) e.future.complete(channel) else e.future.completeExceptionally(ex)
                    }
                }

                KEY_BIND_FUTURE[ctx] = bindFutureRef

                bind(ctx)
            }

        // A second Bind while BINDING joins the pending future instead of starting another bind.
        fsmBuilder
            .onInternalTransition(State.BINDING)
            .via(Event.Bind::class.java)
            .execute { ctx ->
                val e = ctx.event() as Event.Bind
                val future = KEY_BIND_FUTURE[ctx].future

                executor.execute {
                    future.whenComplete { channel, ex ->
                        if (ex == null) e.future.complete(channel) else e.future.completeExceptionally(ex)
                    }
                }
            }

        // GetChannel while BINDING waits for the bind in progress and gets the same channel or
        // failure.
        fsmBuilder
            .onInternalTransition(State.BINDING)
            .via(Event.GetChannel::class.java)
            .execute { ctx ->
                val e = ctx.event() as Event.GetChannel
                val future = KEY_BIND_FUTURE[ctx].future

                executor.execute {
                    future.whenComplete { channel, ex ->
                        if (ex == null) e.future.complete(channel) else e.future.completeExceptionally(ex)
                    }
                }
            }

        // An Unbind requested while BINDING waits until binding has finished.
        fsmBuilder
            .onInternalTransition(State.BINDING)
            .via(Event.Unbind::class.java)
            .execute { ctx -> ctx.shelveEvent(ctx.event()) }

        // The action for this transition is set in configureBoundState.
        fsmBuilder
            .`when`(State.BINDING)
            .on(Event.BindSuccess::class.java)
            .transitionTo(State.BOUND)

        fsmBuilder
            .`when`(State.BINDING)
            .on(Event.BindFailure::class.java)
            .transitionTo(State.UNBOUND)
            .execute { ctx ->
                val e = ctx.event() as Event.BindFailure
                // Removing the key means the next Bind from UNBOUND starts with a new future, not
                // the failed one.
                val future = KEY_BIND_FUTURE.remove(ctx).future

                executor.execute { future.completeExceptionally(e.failure) }

                // hand on the Unbind events shelved while BINDING
                ctx.processShelvedEvents()
            }
    }

    private fun configureBoundState(
        fsmBuilder: FsmBuilder<State, Event>
    ) {
        // Completes the shared bind future that every pending Bind and GetChannel is chained to.
        // Shelved Unbinds then replay in BOUND and start unbinding at once.
        fsmBuilder
            .onTransitionTo(State.BOUND)
            .from { from -> from != State.BOUND }
            .via(Event.BindSuccess::class.java)
            .execute { ctx ->
                val e = ctx.event() as Event.BindSuccess
                val future = KEY_BIND_FUTURE[ctx].future

                executor.execute { future.complete(e.channel) }

                // hand on the Unbind events shelved while BINDING
                ctx.processShelvedEvents()
            }

        // Bind and GetChannel while BOUND are both answered with the bound channel.
        fsmBuilder
            .onInternalTransition(State.BOUND)
            .via { e -> e is Event.Bind || e is Event.GetChannel }
            .execute { ctx ->
                val e = ctx.event()
                // This cast holds because the via predicate above only admits Bind and GetChannel.
                val eventFuture = if (e is Event.Bind) e.future else (e as Event.GetChannel).future
                // The stored future is already complete in BOUND, so whenComplete runs at once
                // with the bound channel.
                val future = KEY_BIND_FUTURE[ctx].future

                executor.execute {
                    future.whenComplete { channel, ex ->
                        if (ex == null) eventFuture.complete(channel) else eventFuture.completeExceptionally(ex)
                    }
                }
            }

        // The Unbind handling in configureUnbindingState starts the actual unbind on this
        // transition.
        fsmBuilder
            .`when`(State.BOUND)
            .on(Event.Unbind::class.java)
            .transitionTo(State.UNBINDING)
    }

    private fun configureUnbindingState(
        fsmBuilder: FsmBuilder<State, Event>
    ) {
        // This mirrors the BINDING entry. The shared unbind future is stored before unbind
        // launches, so later Unbinds and UnbindSuccess can read it.
        fsmBuilder
            .onTransitionTo(State.UNBINDING)
            .from(State.BOUND)
            .via(Event.Unbind::class.java)
            .execute { ctx ->
                val unbindFutureRef = UnbindFuture()

                val e = ctx.event() as Event.Unbind
                executor.execute {
                    unbindFutureRef.future.whenComplete { _, ex ->
                        if (ex == null) e.future.complete(Unit) else e.future.completeExceptionally(ex)
                    }
                }

                KEY_UNBIND_FUTURE[ctx] = unbindFutureRef

                unbind(ctx)
            }

        // UnbindSuccess is a singleton, so the instance itself is matched. As an example, a Bind
        // shelved during UNBINDING replays in UNBOUND and starts a new bind, while a shelved
        // GetChannel fails with "not bound".
        fsmBuilder
            .`when`(State.UNBINDING)
            .on(Event.UnbindSuccess)
            .transitionTo(State.UNBOUND)
            .execute { ctx ->
                val future = KEY_UNBIND_FUTURE[ctx].future

                executor.execute { future.complete(Unit) }

                // hand on the Bind and GetChannel events shelved while UNBINDING
                ctx.processShelvedEvents()
            }

        // Concurrent Unbinds while UNBINDING share the single result of the unbind in progress.
        fsmBuilder
            .onInternalTransition(State.UNBINDING)
            .via(Event.Unbind::class.java)
            .execute { ctx ->
                val e = ctx.event() as Event.Unbind
                val future = KEY_UNBIND_FUTURE[ctx].future

                executor.execute {
                    future.whenComplete { _, ex ->
                        if (ex == null) e.future.complete(Unit) else e.future.completeExceptionally(ex)
                    }
                }
            }

        // Bind and GetChannel requests wait until unbinding has finished.
        fsmBuilder
            .onInternalTransition(State.UNBINDING)
            .via { e -> e is Event.Bind || e is Event.GetChannel }
            .execute { ctx -> ctx.shelveEvent(ctx.event()) }
    }

    // The result comes back only as an event fired into the machine, and any Throwable from bind
    // becomes BindFailure. The machine therefore always leaves BINDING once this coroutine
    // finishes.
    private fun bind(ctx: FsmContext<State, Event>) {
        coroutineScope.launch {
            try {
                val channel = FinsUdpChannelManager.bind(config)

                ctx.fireEvent(Event.BindSuccess(channel))
            } catch (t: Throwable) {
                ctx.fireEvent(Event.BindFailure(t))
            }
        }
    }

    // UnbindSuccess is fired in finally, so the shared unbind future always completes normally,
    // even if unbind throws.
    private fun unbind(ctx: FsmContext<State, Event>) {
        coroutineScope.launch {
            try {
                FinsUdpChannelManager.unbind(config)
            } finally {
                // The channel counts as unbound even when unbinding failed.
                ctx.fireEvent(Event.UnbindSuccess)
            }
        }
    }

    enum class State {
        UNBOUND,
        BINDING,
        BOUND,
        UNBINDING
    }

    // Each toString returns only the simple class name and leaves out the carried future, channel
    // or failure.
    sealed class Event {
        data class Bind(val future: CompletableFuture<Channel> = CompletableFuture()) : Event() {
            override fun toString(): String {
                return javaClass.simpleName
            }
        }

        data class BindSuccess(val channel: Channel) : Event() {
            override fun toString(): String {
                return javaClass.simpleName
            }
        }

        data class BindFailure(val failure: Throwable) : Event() {
            override fun toString(): String {
                return javaClass.simpleName
            }
        }

        data class Unbind(val future: CompletableFuture<Unit> = CompletableFuture()) : Event() {
            override fun toString(): String {
                return javaClass.simpleName
            }
        }

        object UnbindSuccess : Event() {
            override fun toString(): String {
                return javaClass.simpleName
            }
        }

        data class GetChannel(val future: CompletableFuture<Channel> = CompletableFuture()) : Event() {
            override fun toString(): String {
                return javaClass.simpleName
            }
        }
    }

    // Holds the single bind future that all Bind and GetChannel requests join from BINDING until
    // the next unbind.
    data class BindFuture(val future: CompletableFuture<Channel> = CompletableFuture())

    // Holds the single unbind future that all Unbind requests join while UNBINDING.
    data class UnbindFuture(val future: CompletableFuture<Unit> = CompletableFuture())
}
