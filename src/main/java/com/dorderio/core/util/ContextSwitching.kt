package com.dorderio.core.util

import android.content.Context
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * Switching coroutine contexts: plain switches that return the block's result, and guarded ones that log a failure
 * and give null instead. Cancellation always propagates.
 */

/** Runs [block] on [dispatcher] and returns its result. */
suspend fun <T> withDispatcher(dispatcher: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
    withContext(dispatcher, block)

suspend fun <T> runInContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
    withContext(context, block)

suspend fun <T> switchContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
    withContext(context, block)

suspend fun <T> runOn(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
    withContext(context, block)

suspend fun <R> runWithContext(context: CoroutineContext, block: suspend CoroutineScope.() -> R): R =
    withContext(context, block)

/** Runs [block] on the main thread and returns its result. */
suspend fun <T> withMainContext(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.Main, block)

suspend fun <T> mainThread(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.Main, block)

/**
 * Runs [block] in [context]; a failure other than cancellation is logged at [logLevel] and rethrown.
 */
suspend fun <T> withContextSafely(
    context: CoroutineContext,
    logLevel: Int = Log.ERROR,
    block: suspend CoroutineScope.() -> T
): T = withContext(context) {
    try {
        block()
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        writeLog(logLevel, null, t)
        throw t
    }
}

suspend fun <T> withContextSafe(
    context: CoroutineContext,
    logLevel: Int = Log.ERROR,
    block: suspend CoroutineScope.() -> T
): T = withContextSafely(context, logLevel, block)

/**
 * Runs [block] in [context] and returns its result, or null when it fails; the failure is logged at [logLevel].
 */
suspend fun <T> withContextOrNull(
    context: CoroutineContext,
    logLevel: Int = Log.ERROR,
    block: suspend CoroutineScope.() -> T?
): T? = withContext(context) {
    try {
        block()
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        writeLog(logLevel, null, t)
        null
    }
}

suspend fun <T> runOnDispatcher(context: CoroutineContext, block: suspend CoroutineScope.() -> T?): T? =
    withContextOrNull(context, Log.ERROR, block)

suspend fun <T> tryWithContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T?): T? =
    withContextOrNull(context, Log.ERROR, block)

/** Launches [block] in [scope], or in a scope of its own without one, on [dispatcher]; returns at once. */
fun postOnGlide(
    scope: CoroutineScope?,
    dispatcher: CoroutineContext = Dispatchers.Main,
    block: suspend CoroutineScope.() -> Unit
): Job = (scope ?: detachedWorkScope).launch(dispatcher, block = block)

/** The scope of the receiver when it has a lifecycle; otherwise a new scope on the main thread. */
fun Context.uiScope(): CoroutineScope = (this as? LifecycleOwner)?.lifecycleScope ?: MainScope()

/** Work started by [runInBackground] outlives the screen that started it. */
private val detachedWorkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Runs [block] off the main thread, without waiting for it. With [catchErrors], a failure is logged instead of
 * reaching the scope's exception handler.
 */
fun Context.runInBackground(catchErrors: Boolean = false, block: suspend Context.() -> Unit): Job {
    val context = applicationContext ?: this

    return detachedWorkScope.launch {
        if (!catchErrors)
            context.block()
        else try {
            context.block()
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            writeLog(Log.ERROR, null, t)
        }
    }
}

/** Launches [block] in the scope; a failure other than cancellation is logged instead of reaching the scope. */
fun CoroutineScope.safeLaunch(block: suspend CoroutineScope.() -> Unit): Job = launchSafely(block = block)

@JvmName("safeLaunchIn")
fun safeLaunch(scope: CoroutineScope?, block: suspend CoroutineScope.() -> Unit): Job = launchSafely(scope = scope, block = block)

/** The scope of the context's screen, or the app-wide scope when it has none. */
val Context.scope: CoroutineScope get() = lifecycleScopeOf(this)

/**
 * Runs [block] off the main thread with a weak reference to this context, so that the work does not keep a closed
 * screen alive; the block reads the context through the holder and stops when it is gone.
 */
fun Context.runOnWeakContext(block: suspend (WeakRefHolder<Context>) -> Unit): Job {
    val holder = WeakRefHolder<Context>(java.lang.ref.WeakReference(this))
    return detachedWorkScope.launch {
        try {
            block(holder)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            writeLog(Log.ERROR, null, t)
        }
    }
}
