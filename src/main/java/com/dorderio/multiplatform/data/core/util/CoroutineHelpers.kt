/*
 * Runs coroutine work so that failures are collected, logged or turned into null instead of
 * propagating, while cancellation is always rethrown. launchCatching's body stores a caught
 * exception in a shared ref, and its completion callback passes that value to the handler.
 */
package com.dorderio.multiplatform.data.core.util

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs all [blocks] concurrently (null entries are skipped) and returns the exceptions thrown by
 * the ones that failed.
 */
suspend fun asyncAll(vararg blocks: (suspend () -> Any?)?): List<Throwable> = withContext(Dispatchers.IO) {
    coroutineScope {
        blocks.filterNotNull().map { block ->
            async(Dispatchers.IO) {
                try {
                    block()
                    null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // Returning the exception as a value keeps one failure from cancelling sibling
                    // blocks: three blocks with one failure yield a one-element list.
                    e
                }
            }
        }.awaitAll().filterNotNull()
    }
}

/**
 * Launches [block], logging any non-cancellation exception it throws. The [handler] receives
 * either the completion cause of the job or the exception caught inside [block].
 */
fun CoroutineScope.launchCatching(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
    @LogLevel logLevel: Int = 6,
    handler: ((Throwable?) -> Unit)? = null
): Job {
    // Written by the launched body and read by the completion callback, so it holds the exception
    // that the body swallowed.
    val caughtException = Ref.ObjectRef<Throwable>()

    val job = launch(context) {
        try {
            block()
        } catch (t: Throwable) {
            if (t is CancellationException)
                throw t

            logLevel.logThrowable(t)

            // The job then completes normally with a null cause, so the handler receives this
            // value instead.
            caughtException.element = t
        }
    }

    job.invokeOnCompletion {
        invokeHandler(handler, caughtException, it)
    }

    return job
}

private fun invokeHandler(
    handler: ((Throwable?) -> Unit)?,
    caughtException: Ref.ObjectRef<Throwable>,
    cause: Throwable?
) {
    // A cancelled job never reaches the handler, and a job that finished cleanly passes null.
    if (cause !is CancellationException)
        handler?.invoke(cause ?: caughtException.element)
}

suspend fun <T> withContextCatching(
    context: CoroutineContext,
    @LogLevel logLevel: Int = 6,
    block: suspend CoroutineScope.() -> T?
) = withContext(context) {
    try {
        block()
    } catch (t: Throwable) {
        if (t is CancellationException)
            throw t

        logLevel.logThrowable(t)

        // Callers cannot tell this failure apart from a block that returned null.
        null
    }
}
