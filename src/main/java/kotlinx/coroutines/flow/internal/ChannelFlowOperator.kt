package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.newCoroutineContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.coroutineContext

/**
 * A helper base class for flow operators buffered through channel
 * that collect the [upstream] flow directly, without a separate collector coroutine.
 */
internal abstract class ChannelFlowOperator<S, T>(
    @JvmField val upstream: Flow<S>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {
    /**
     * FlowCollector from the given [downstream] to the resulting flow,
     * should perform flow operator's logic such as data transformation.
     */
    abstract suspend fun collectFlow(downstream: FlowCollector<T>)

    // Changes collecting context upstream to the specified newContext, while collecting in the original context
    suspend fun collectWithContextUndispatched(
        collector: FlowCollector<T>,
        newContext: CoroutineContext
    ) = withContextUndispatched(newContext, collector.withUndispatchedContextCollector(coroutineContext)) { collectFlow(it) }

    override suspend fun collect(collector: FlowCollector<T>) {
        // fast path when only dispatcher is changed
        if (capacity == Channel.OPTIONAL_CHANNEL) {
            val collectContext = coroutineContext
            val newContext = collectContext.newCoroutineContext(context) // compute resulting collect context
            // Resulting context equals the current one, so the operator logic runs inline with no
            // channel or extra coroutine.
            if (newContext == collectContext)
                return collectFlow(collector)
            // Dispatcher unchanged but other elements differ: upstream is collected in newContext
            // without a dispatch, while values still reach the collector in the original context.
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor])
                return collectWithContextUndispatched(collector, newContext)
        }
        // slow-path default
        super.collect(collector)
    }

    override fun toString(): String = "$upstream -> ${super.toString()}"

    /**
     * Slow path: a producer coroutine runs the operator and sends each value into the channel read
     * downstream.
     */
    override suspend fun produceImpl(scope: ProducerScope<T>) = collectFlow(SendingCollector(scope))
}
