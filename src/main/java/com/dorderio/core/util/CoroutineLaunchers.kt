package com.dorderio.core.util

import android.content.Context
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/*
 * Launching coroutines under the names the screens use. Every launcher here catches what the block
 * throws (except cancellation), logs it and ends the job normally, so a failing task never takes
 * the app down; the variants differ in dispatcher and in the callbacks they offer.
 */

/** The scope for work that belongs to no screen; it lives as long as the process. */
internal val appWideScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/**
 * Launches [block] in the scope and context, logging a failure at [logLevel]. [onError] runs with
 * the failure inside the coroutine; [onComplete] runs when the job ends, with the failure or the
 * cancellation cause (null after success); [onCancel] runs when the job was cancelled.
 */
internal fun CoroutineScope.launchLogging(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
    onError: ((Throwable) -> Unit)? = null,
    onComplete: ((Throwable?) -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
    logLevel: Int = Log.ERROR
): Job {
    var failure: Throwable? = null
    val job = launch(context) {
        try {
            block()
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            logIt(logLevel, t)
            failure = t
            onError?.invoke(t)
        }
    }
    if (onComplete != null || onCancel != null) {
        job.invokeOnCompletion { cause ->
            if (cause is CancellationException)
                onCancel?.invoke()
            onComplete?.invoke(failure ?: cause)
        }
    }
    return job
}

// launchSafely

fun CoroutineScope.launchSafely(
    dispatcher: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit
): Job = launchLogging(dispatcher, block)

fun CoroutineScope.launchSafely(
    dispatcher: CoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
    onCancel: () -> Unit
): Job = launchLogging(dispatcher, block, onCancel = onCancel)

/** Runs in the scope given (either name), else in the app-wide scope. */
fun launchSafely(
    scope: CoroutineScope? = null,
    dispatcher: CoroutineContext = EmptyCoroutineContext,
    lifecycleScope: CoroutineScope? = null,
    block: suspend CoroutineScope.() -> Unit
): Job = (scope ?: lifecycleScope ?: appWideScope).launchLogging(dispatcher, block)

/** [onComplete] gets the failure or cancellation cause, or null when the block succeeded. */
fun launchSafely(
    scope: CoroutineScope?,
    block: suspend CoroutineScope.() -> Unit,
    onComplete: (Throwable?) -> Unit
): Job = (scope ?: appWideScope).launchLogging(block = block, onComplete = onComplete)

/**
 * Runs in the context's lifecycle scope, or the app-wide one when it has none. With [inBackground]
 * the block runs on the IO dispatcher, else on the main thread.
 */
fun Context.launchSafely(inBackground: Boolean = false, block: suspend CoroutineScope.() -> Unit): Job =
    (lifecycleScopeOrNull ?: appWideScope).launchLogging(if (inBackground) Dispatchers.IO else Dispatchers.Main, block)

// In a scope, on its own dispatcher

fun CoroutineScope.launchInScope(block: suspend CoroutineScope.() -> Unit): Job = launchLogging(block = block)

@JvmName("launchInScopeOf")
fun launchInScope(scope: CoroutineScope?, block: suspend CoroutineScope.() -> Unit): Job = (scope ?: appWideScope).launchInScope(block)

fun CoroutineScope.launchOnScope(block: suspend CoroutineScope.() -> Unit): Job = launchLogging(block = block)

@JvmName("launchOnScopeOf")
fun launchOnScope(scope: CoroutineScope?, block: suspend CoroutineScope.() -> Unit): Job = (scope ?: appWideScope).launchOnScope(block)

fun CoroutineScope.launchIn(block: suspend CoroutineScope.() -> Unit): Job = launchLogging(block = block)

@JvmName("launchInOf")
fun launchIn(scope: CoroutineScope?, block: suspend CoroutineScope.() -> Unit): Job = (scope ?: appWideScope).launchIn(block)

fun CoroutineScope.launchScoped(block: suspend CoroutineScope.() -> Unit): Job = launchLogging(block = block)

fun CoroutineScope.launchWithScope(block: suspend CoroutineScope.() -> Unit): Job = launchLogging(block = block)

fun CoroutineScope.launchSuspended(block: suspend CoroutineScope.() -> Unit): Job = launchLogging(block = block)

fun CoroutineScope.launchSuspend(block: suspend CoroutineScope.() -> Unit): Job = launchLogging(block = block)

fun CoroutineScope.launchSafe(block: suspend CoroutineScope.() -> Unit): Job = launchLogging(block = block)

fun launchWithLifecycle(scope: CoroutineScope?, block: suspend CoroutineScope.() -> Unit): Job =
    (scope ?: appWideScope).launchLogging(block = block)

/**
 * Runs in [scope] (by default the receiver when it is a scope, else the app-wide one). When
 * [lifecycleScope] is given, the task is cancelled once that scope ends.
 */
fun <T> T.launchTask(
    scope: CoroutineScope? = this as? CoroutineScope,
    lifecycleScope: CoroutineScope? = null,
    block: suspend CoroutineScope.() -> Unit
): Job {
    val job = (scope ?: appWideScope).launchLogging(block = block)
    lifecycleScope?.coroutineContext?.get(Job)?.invokeOnCompletion { job.cancel() }
        ?.let { handle -> job.invokeOnCompletion { handle.dispose() } }
    return job
}

fun <T> T.launchJob(
    coroutineScope: CoroutineScope? = this as? CoroutineScope,
    dispatcher: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit
): Job = (coroutineScope ?: appWideScope).launchLogging(dispatcher, block)

fun <T> T.launchBlock(
    scope: CoroutineScope?,
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit
): Job = (scope ?: appWideScope).launchLogging(context, block)

// With a given dispatcher

fun CoroutineScope.launchCoroutine(
    dispatcher: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit
): Job = launchLogging(dispatcher, block)

fun CoroutineScope.launchWithDispatcher(dispatcher: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
    launchLogging(dispatcher, block)

fun CoroutineScope.launchWithContext(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
    launchLogging(context, block)

fun launchOn(scope: CoroutineScope?, dispatcher: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
    (scope ?: appWideScope).launchLogging(dispatcher, block)

// Main thread

fun CoroutineScope.launchMain(block: suspend CoroutineScope.() -> Unit): Job = launchLogging(Dispatchers.Main, block)

fun CoroutineScope.launchOnMain(block: suspend CoroutineScope.() -> Unit): Job = launchLogging(Dispatchers.Main, block)

fun CoroutineScope.launchUi(block: suspend CoroutineScope.() -> Unit): Job = launchLogging(Dispatchers.Main, block)

fun CoroutineScope.launchOnUi(block: suspend CoroutineScope.() -> Unit): Job = launchLogging(Dispatchers.Main, block)

/** Starts at once when already on the main thread. */
fun CoroutineScope.launchUiNow(block: suspend CoroutineScope.() -> Unit): Job = launchLogging(Dispatchers.Main.immediate, block)

/** Updates the text as the AI writes it, on the main thread. */
fun CoroutineScope.launchWriting(block: suspend CoroutineScope.() -> Unit): Job = launchLogging(Dispatchers.Main, block)

/** Client-side rendering drives a WebView, so it runs on the main thread. */
fun CoroutineScope.launchWithRender(block: suspend CoroutineScope.() -> Unit): Job = launchLogging(Dispatchers.Main, block)

// Main thread, with the blocking I/O moved into withContext(ioDispatcher) by the block

fun CoroutineScope.launchIo(block: suspend CoroutineScope.() -> Unit): Job = launchLogging(Dispatchers.Main, block)

@JvmName("launchIoOf")
fun launchIo(scope: CoroutineScope?, block: suspend CoroutineScope.() -> Unit): Job = (scope ?: appWideScope).launchIo(block)

fun CoroutineScope.launchIO(block: suspend CoroutineScope.() -> Unit): Job = launchLogging(Dispatchers.Main, block)

/** Runs detached from any screen; with [inBackground] on the IO dispatcher, else on the main thread. */
fun launchInBackground(inBackground: Boolean = true, block: suspend CoroutineScope.() -> Unit): Job =
    appWideScope.launchLogging(if (inBackground) Dispatchers.IO else Dispatchers.Main, block)

// With failure callbacks

fun CoroutineScope.launchCatching(
    dispatcher: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit
): Job = launchLogging(dispatcher, block)

@JvmName("launchCatchingIn")
fun launchCatching(
    scope: CoroutineScope?,
    dispatcher: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit
): Job = (scope ?: appWideScope).launchLogging(dispatcher, block)

/** The failure goes to [errorHandler] and [onError], inside the coroutine; [onError] gets null once [block] has succeeded. */
fun CoroutineScope.launchWithErrorHandler(
    dispatcher: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
    errorHandler: ((Throwable) -> Unit)? = null,
    onError: ((Throwable?) -> Unit)? = null
): Job = launchLogging(dispatcher, { block(); onError?.invoke(null) }, onError = { errorHandler?.invoke(it); onError?.invoke(it) })

/** [onCompletion] gets the failure or cancellation cause, or null after success. */
fun CoroutineScope.launchWithCompletion(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
    onCompletion: (Throwable?) -> Unit
): Job = launchLogging(context, block, onComplete = onCompletion)

fun CoroutineScope.launchOnDispatcher(
    dispatcher: CoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
    onCompletion: (Throwable?) -> Unit
): Job = launchLogging(dispatcher, block, onComplete = onCompletion)

/** [handler] gets the failure or cancellation cause, or null after success. */
fun CoroutineScope.launchAndHandle(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
    handler: (Throwable?) -> Unit
): Job = launchLogging(context, block, onComplete = handler)

// Lifecycle states

/** Runs while the fragment's view is at least started, restarting on each start. */
fun Fragment.launchFromStarted(block: suspend CoroutineScope.() -> Unit) = launchFlowOnStarted(block)

/** Null without a scope; else the block runs once the lifecycle is started. */
@Suppress("DEPRECATION")
fun LifecycleCoroutineScope?.launchWhenStartedOrNull(block: suspend CoroutineScope.() -> Unit): Job? =
    this?.launchWhenStarted {
        try {
            block()
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            logIt(Log.ERROR, t)
        }
    }

// Guarded blocks

/** Runs the block, logging what it throws (except cancellation); gives the failure or null. */
inline fun catchOnMainThread(block: () -> Unit): Throwable? =
    try {
        block()
        null
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logIt(Log.ERROR, t)
        t
    }

inline fun catchErrors(block: () -> Unit): Throwable? = catchOnMainThread(block)

/** Runs the block and drops what it throws (except cancellation) after logging it at debug level. */
inline fun ignoreExceptions(block: () -> Unit) {
    try {
        block()
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logIt(Log.DEBUG, t)
    }
}
