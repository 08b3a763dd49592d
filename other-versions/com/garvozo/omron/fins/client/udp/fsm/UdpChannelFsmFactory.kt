/*
 * Builds a four-state machine (UNBOUND, BINDING, BOUND, UNBINDING) that controls one UDP channel
 * binding and answers callers through the CompletableFuture carried by each event. A Bind from
 * UNBOUND starts an asynchronous bind whose result comes back as BindSuccess or BindFailure. An
 * Unbind from BOUND starts an asynchronous unbind that comes back as UnbindSuccess. The shared
 * future for each attempt is kept in the machine context under KEY_BIND_FUTURE or
 * KEY_UNBIND_FUTURE, and later events in the same state chain onto it instead of starting new
 * work. Events that conflict with the operation in progress are shelved and replayed in the next
 * state once it settles.
 */
package com.garvozo.omron.fins.client.udp.fsm

import com.digitalpetri.strictmachine.FsmContext
import com.digitalpetri.strictmachine.dsl.FsmBuilder
import com.garvozo.omron.fins.client.FinsUdpClientConfig
import com.garvozo.omron.fins.client.udp.FinsUdpChannelManager
import io.netty.channel.Channel
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UdpChannelFsmFactory(private val config: FinsUdpClientConfig) {
    /**
     * Every completion is posted to this executor, so callbacks attached to callers' futures run
     * there rather than inside the machine's transition actions.
     */
    private val executor = config.executor

    /**
     * Starts in UNBOUND with only the default transitions.
     */
    fun newChannelFsm(): UdpChannelFsm {
        return newChannelFsm(State.UNBOUND) {}
    }

    /**
     * Registers the default transitions for all four states, then lets builderReceiver add more to
     * the same builder before the machine is built in initialState and wrapped in UdpChannelFsm.
     */
    internal fun newChannelFsm(
        initialState: State,
        builderReceiver: (FsmBuilder<State, Event>) -> Unit
    ): UdpChannelFsm {

        val builder: FsmBuilder<State, Event> = FsmBuilder(
            config.executor,
            UdpChannelFsm::class.java.name
        )

        configureUnboundState(builder)
        configureBindingState(builder)
        configureBoundState(builder)
        configureUnbindingState(builder)

        builderReceiver(builder)

        val fsm = builder.build(initialState)

        return UdpChannelFsm(fsm)
    }

    private fun configureUnboundState(builder: FsmBuilder<State, Event>) {
        builder.`when`(State.UNBOUND)
            .on(Event.Bind::class.java)
            .transitionTo(State.BINDING)

        builder.onInternalTransition(State.UNBOUND)
            .via(Event.GetChannel::class.java)
            .execute { ctx ->
                val e = ctx.event() as Event.GetChannel

                // A GetChannel while UNBOUND fails at once and does not trigger a bind.
                executor.execute {
                    e.future.completeExceptionally(IllegalStateException("not bound"))
                }
            }

        builder.onInternalTransition(State.UNBOUND)
            .via(Event.Unbind::class.java)
            .execute { ctx ->
                val e = ctx.event() as Event.Unbind

                // An Unbind while already UNBOUND succeeds without work, so repeated Unbinds and
                // Unbinds replayed after a failed bind complete normally.
                executor.execute {
                    e.future.complete(Unit)
                }
            }
    }

    private fun configureBindingState(builder: FsmBuilder<State, Event>) {
        builder.onTransitionTo(State.BINDING)
            .from(State.UNBOUND)
            .via(Event.Bind::class.java)
            .execute { ctx ->
                val f = BindFuture()
                val e = ctx.event() as Event.Bind

                executor.execute {
                    f.future.whenComplete { ch, ex ->
                        if (ch != null)
                            e.future.complete(ch)
                        else
                            e.future.completeExceptionally(ex)
                    }
                }

                // The future is stored before bind(ctx) launches the coroutine, so the BindSuccess
                // and BindFailure handlers can find it.
                KEY_BIND_FUTURE.set(ctx, f)

                bind(ctx)
            }

        builder.onInternalTransition(State.BINDING)
            .via(Event.Bind::class.java)
            .execute { ctx ->
                val e = ctx.event() as Event.Bind
                // A second Bind while binding joins the running attempt instead of starting
                // another.
                val f = KEY_BIND_FUTURE.get(ctx)

                executor.execute {
                    f.future.whenComplete { ch, ex ->
                        if (ch != null)
                            e.future.complete(ch)
                        else
                            e.future.completeExceptionally(ex)
                    }
                }
            }

        builder.onInternalTransition(State.BINDING)
            .via(Event.GetChannel::class.java)
            .execute { ctx ->
                val e = ctx.event() as Event.GetChannel
                // A GetChannel during BINDING waits on the same attempt, so it receives the
                // channel once bound or the bind failure.
                val f = KEY_BIND_FUTURE.get(ctx)

                executor.execute {
                    f.future.whenComplete { ch, ex ->
                        if (ch != null)
                            e.future.complete(ch)
                        else
                            e.future.completeExceptionally(ex)
                    }
                }
            }

        // An Unbind during BINDING waits until binding has finished.
        builder.onInternalTransition(State.BINDING)
            .via(Event.Unbind::class.java)
            .execute { ctx -> ctx.shelveEvent(ctx.event()) }

        builder.`when`(State.BINDING)
            .on(Event.BindSuccess::class.java)
            .transitionTo(State.BOUND)

        builder.`when`(State.BINDING)
            .on(Event.BindFailure::class.java)
            .transitionTo(State.UNBOUND)
            .execute { ctx ->
                val e = ctx.event() as Event.BindFailure
                // The future is removed, not just read, so the next Bind in UNBOUND creates a new
                // one. For example, if Bind A and Bind B both wait on one attempt that fails, both
                // fail with the same error, and a shelved Unbind replayed in UNBOUND then succeeds
                // at once.
                val f = KEY_BIND_FUTURE.remove(ctx)

                executor.execute {
                    f.future.completeExceptionally(e.failure)
                }

                // hand on the Unbind events shelved while BINDING
                ctx.processShelvedEvents()
            }
    }

    private fun configureBoundState(builder: FsmBuilder<State, Event>) {
        builder.onTransitionTo(State.BOUND)
            .from { it != State.BOUND }
            .via(Event.BindSuccess::class.java)
            .execute { ctx ->
                val e = ctx.event() as Event.BindSuccess
                // Completing the stored future resolves every Bind and GetChannel that chained
                // onto it during BINDING. Shelved Unbinds replayed below then move the machine
                // from BOUND to UNBINDING.
                val f = KEY_BIND_FUTURE.get(ctx)

                executor.execute {
                    f.future.complete(e.channel)
                }

                // hand on the Unbind events shelved while BINDING
                ctx.processShelvedEvents()
            }

        builder.onInternalTransition(State.BOUND)
            .via { it is Event.Bind || it is Event.GetChannel }
            .execute { ctx ->
                val e = ctx.event()
                val eventFuture = if (e is Event.Bind) e.future else (e as Event.GetChannel).future
                // The bind future here is already completed with the bound channel, so each Bind or
                // GetChannel caller gets that channel without another bind.
                val f = KEY_BIND_FUTURE.get(ctx)

                executor.execute {
                    f.future.whenComplete { ch, ex ->
                        if (ch != null)
                            eventFuture.complete(ch)
                        else
                            eventFuture.completeExceptionally(ex)
                    }
                }
            }

        // Only an Unbind from BOUND starts real unbinding work.
        builder.`when`(State.BOUND)
            .on(Event.Unbind::class.java)
            .transitionTo(State.UNBINDING)
    }

    private fun configureUnbindingState(builder: FsmBuilder<State, Event>) {
        builder.onTransitionTo(State.UNBINDING)
            .from(State.BOUND)
            .via(Event.Unbind::class.java)
            .execute { ctx ->
                val f = UnbindFuture()
                val e = ctx.event() as Event.Unbind

                executor.execute {
                    f.future.whenComplete { u, ex ->
                        if (u != null)
                            e.future.complete(u)
                        else
                            e.future.completeExceptionally(ex)
                    }
                }

                KEY_UNBIND_FUTURE.set(ctx, f)

                unbind(ctx)
            }

        builder.`when`(State.UNBINDING)
            .on(Event.UnbindSuccess)
            .transitionTo(State.UNBOUND)
            .execute { ctx ->
                val f = KEY_UNBIND_FUTURE.get(ctx)

                // The replayed events arrive in UNBOUND, where a Bind starts a new bind and a
                // GetChannel fails with "not bound".
                executor.execute {
                    f.future.complete(Unit)
                }

                // hand on the Bind and GetChannel events shelved while UNBINDING
                ctx.processShelvedEvents()
            }

        builder.onInternalTransition(State.UNBINDING)
            .via(Event.Unbind::class.java)
            .execute { ctx ->
                val e = ctx.event() as Event.Unbind
                // Extra Unbinds during UNBINDING join the pending unbind.
                val f = KEY_UNBIND_FUTURE.get(ctx)

                executor.execute {
                    f.future.whenComplete { u, ex ->
                        if (u != null)
                            e.future.complete(u)
                        else
                            e.future.completeExceptionally(ex)
                    }
                }
            }

        // Bind and GetChannel wait until unbinding has finished.
        builder.onInternalTransition(State.UNBINDING)
            .via { it is Event.Bind || it is Event.GetChannel }
            .execute { ctx -> ctx.shelveEvent(ctx.event()) }
    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun bind(ctx: FsmContext<State, Event>) {
        // The bind runs outside the machine, and its result re-enters only as an event, so the
        // state is changed only by the transitions above. Any Throwable, including one thrown by
        // FinsUdpChannelManager.bind, becomes BindFailure.
        GlobalScope.launch {
            try {
                val channel = FinsUdpChannelManager.bind(config)

                ctx.fireEvent(Event.BindSuccess(channel))
            } catch (t: Throwable) {
                ctx.fireEvent(Event.BindFailure(t))
            }
        }
    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun unbind(ctx: FsmContext<State, Event>) {
        // On failure the event is fired before rethrowing. The machine therefore still returns to
        // UNBOUND and the waiting Unbind futures complete with Unit. The rethrown Throwable goes
        // only to the coroutine's own exception handling.
        GlobalScope.launch {
            // UnbindSuccess is fired even when unbinding fails.
            try {
                FinsUdpChannelManager.unbind(config)
            } catch (t: Throwable) {
                ctx.fireEvent(Event.UnbindSuccess)

                throw t
            }

            ctx.fireEvent(Event.UnbindSuccess)
        }
    }

    enum class State { UNBOUND, BINDING, BOUND, UNBINDING }

    /**
     * Each event's toString returns only its simple class name, which leaves futures, channels and
     * failures out of its string form.
     */
    sealed class Event {
        data class Bind(val future: CompletableFuture<Channel> = CompletableFuture()) : Event() {
            override fun toString(): String = javaClass.simpleName
        }

        data class BindSuccess(val channel: Channel) : Event() {
            override fun toString(): String = javaClass.simpleName
        }

        data class BindFailure(val failure: Throwable) : Event() {
            override fun toString(): String = javaClass.simpleName
        }

        data class Unbind(val future: CompletableFuture<Unit> = CompletableFuture()) : Event() {
            override fun toString(): String = javaClass.simpleName
        }

        object UnbindSuccess : Event() {
            override fun toString(): String = javaClass.simpleName
        }

        data class GetChannel(val future: CompletableFuture<Channel> = CompletableFuture()) : Event() {
            override fun toString(): String = javaClass.simpleName
        }
    }

    /**
     * These classes hold the shared result of one bind or unbind attempt and are kept in the
     * machine context.
     */
    data class BindFuture(val future: CompletableFuture<Channel> = CompletableFuture())
    data class UnbindFuture(val future: CompletableFuture<Unit> = CompletableFuture())

}
