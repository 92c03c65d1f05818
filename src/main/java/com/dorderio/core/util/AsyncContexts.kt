package com.dorderio.core.util

import android.util.Log
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.core.activity.ToolbarActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/*
 * Background tasks that reach their caller only through a weak reference, so a screen that closes
 * meanwhile is neither kept alive nor touched. The task runs with the reference holder as its
 * receiver: ref.get() (or weakRef / reference) gives the caller while it still exists.
 */

/** The holder a background task gets: a weak reference to the object that started it. */
typealias AsyncContext<T> = WeakRefHolder<T>

val <T : Any> WeakRefHolder<T>.ref: WeakReference<T>
    get() = weakRef

val <T : Any> WeakRefHolder<T>.reference: WeakReference<T>
    get() = weakRef

/** The receiver's own scope when it is a scope or has a lifecycle; else the app-wide scope. */
private fun Any.ownScope(): CoroutineScope =
    this as? CoroutineScope ?: (this as? LifecycleOwner)?.lifecycleScope ?: appWideScope

private fun <T : Any> T.launchReferring(
    scope: CoroutineScope?,
    context: CoroutineContext,
    block: suspend WeakRefHolder<T>.(WeakRefHolder<T>) -> Unit,
    logLevel: Int = Log.ERROR
): Job {
    val holder = WeakRefHolder(WeakReference(this))
    return (scope ?: ownScope()).launchLogging(context, { holder.block(holder) }, logLevel = logLevel)
}

/**
 * Runs [task] off the main thread (on the first dispatcher given, by default IO) in [scope]
 * (by default the receiver's own). The names [asyncContext] and [backgroundDispatcher] are
 * older spellings of scope and dispatcher.
 */
fun <T : Any> T.doAsync(
    scope: CoroutineScope? = null,
    dispatcher: CoroutineContext? = null,
    context: CoroutineContext? = null,
    backgroundDispatcher: CoroutineContext? = null,
    asyncContext: CoroutineScope? = null,
    task: suspend AsyncContext<T>.() -> Unit
): Job = launchReferring(scope ?: asyncContext, dispatcher ?: context ?: backgroundDispatcher ?: Dispatchers.IO, { task() })

fun <T : Any> T.launchAsync(
    scope: CoroutineScope? = null,
    dispatcher: CoroutineContext = Dispatchers.IO,
    context: CoroutineContext? = null,
    task: suspend WeakRefHolder<T>.() -> Unit
): Job = launchReferring(scope, context ?: dispatcher, { task() })

/** As launchAsync, logging a failure at [exceptionLogLevel]. */
fun <T : Any> T.launchAsync(
    exceptionLogLevel: Int,
    scope: CoroutineScope?,
    dispatcher: CoroutineContext,
    task: suspend WeakRefHolder<T>.() -> Unit
): Job = launchReferring(scope, dispatcher, { task() }, exceptionLogLevel)

fun <T : Any> T.launchWithRef(
    scope: CoroutineScope?,
    dispatcher: CoroutineContext = EmptyCoroutineContext,
    context: CoroutineContext? = null,
    block: suspend WeakRefHolder<T>.(WeakRefHolder<T>) -> Unit
): Job = launchReferring(scope, context ?: dispatcher, block)

fun <T : Any> T.launchWithWeakRef(
    scope: CoroutineScope?,
    dispatcher: CoroutineContext = EmptyCoroutineContext,
    block: suspend WeakRefHolder<T>.(WeakRefHolder<T>) -> Unit
): Job = launchReferring(scope, dispatcher, block)

fun <T : Any> T.launchWeakly(
    scope: CoroutineScope?,
    dispatcher: CoroutineContext = EmptyCoroutineContext,
    block: suspend WeakRefHolder<T>.() -> Unit
): Job = launchReferring(scope, dispatcher, { block() })

fun <T : Any> T.launchWithActivity(
    scope: CoroutineScope?,
    dispatcher: CoroutineContext = EmptyCoroutineContext,
    block: suspend WeakRefHolder<T>.() -> Unit
): Job = launchReferring(scope, dispatcher, { block() })

fun <T : Any> T.launchWithDispatcher(
    scope: CoroutineScope?,
    dispatcher: CoroutineContext = EmptyCoroutineContext,
    block: suspend WeakRefHolder<T>.() -> Unit
): Job = launchReferring(scope, dispatcher, { block() })

fun <T : Any> T.launchCoroutine(scope: CoroutineScope?, block: suspend WeakRefHolder<T>.() -> Unit): Job =
    launchReferring(scope, EmptyCoroutineContext, { block() })

fun <T : Any> T.launch(scope: CoroutineScope, block: suspend WeakRefHolder<T>.() -> Unit): Job =
    launchReferring(scope, EmptyCoroutineContext, { block() })

/** Shows the main progress of a toolbar activity while the block runs. */
fun <T : Any> T.launchWithLoading(
    scope: CoroutineScope?,
    dispatcher: CoroutineContext = EmptyCoroutineContext,
    block: suspend WeakRefHolder<T>.() -> Unit
): Job = launchReferring(scope, dispatcher, {
    (ref.get() as? ToolbarActivity)?.setMainProgressVisibility(View.VISIBLE)
    try {
        block()
    } finally {
        (ref.get() as? ToolbarActivity)?.setMainProgressVisibility(View.GONE)
    }
})
