package com.dorderio.core.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * Running code against the object a [WeakRefHolder] holds. The block runs on the main thread, and only while the
 * object is still reachable; once it has been collected, nothing runs and the result is null.
 */

private val referentMainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs [block] right away on the main thread, or posts it there from any other thread. */
private fun postToMainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper())
        block()
    else
        referentMainHandler.post(block)
}

/** Runs [block] on the main thread with the held object as receiver and argument, if it is still reachable. */
private suspend fun <T : Any, R> WeakRefHolder<T>.onMainWithReferent(block: suspend T.(T) -> R): R? =
    withContext(Dispatchers.Main) {
        weakRef.get()?.let { it.block(it) }
    }

// Blocks that take the held object as their argument.

suspend fun <T : Any> WeakRefHolder<T>.runOnUi(block: suspend T.(T) -> Unit) {
    onMainWithReferent(block)
}

@JvmName("runOnUiWith")
suspend fun <T : Any> runOnUi(holder: WeakRefHolder<T>, block: suspend T.(T) -> Unit) = holder.runOnUi(block)

/** Posts [block] to the main thread with the receiver as its argument. */
fun <C : Context> C.runOnUi(block: C.(C) -> Unit) = postToMainThread { block(this) }

suspend fun <T : Any> WeakRefHolder<T>.withReferent(block: suspend T.(T) -> Unit) {
    onMainWithReferent(block)
}

suspend fun <T : Any, R> WeakRefHolder<T>.withRefSuspend(block: suspend T.(T) -> R): R? = onMainWithReferent(block)

suspend fun <T : Any> withReference(holder: WeakRefHolder<T>, block: suspend T.(T) -> Unit) {
    holder.onMainWithReferent(block)
}

suspend fun <T : Any> withRefOnMain(holder: WeakRefHolder<T>, block: suspend T.(T) -> Unit) {
    holder.onMainWithReferent(block)
}

suspend fun <T : Any> WeakRefHolder<T>.withScope(block: suspend T.(T) -> Unit) {
    onMainWithReferent(block)
}

suspend fun <T : Any> WeakRefHolder<T>.useRef(block: suspend T.(T) -> Unit) {
    onMainWithReferent(block)
}

suspend fun <T : Any> WeakRefHolder<T>.withActivity(block: suspend T.(T) -> Unit) {
    onMainWithReferent(block)
}

@JvmName("withActivityOf")
suspend fun <T : Any> withActivity(holder: WeakRefHolder<T>, block: suspend T.(T) -> Unit) = holder.withActivity(block)

// Blocks that only take the held object as receiver, so an outer `it` stays visible inside them.

suspend fun <T : Any> WeakRefHolder<T>.onUiThread(block: suspend T.() -> Unit) {
    onMainWithReferent { it.block() }
}

suspend fun <T : Any> WeakRefHolder<T>.onMainThread(block: suspend T.() -> Unit) {
    onMainWithReferent { it.block() }
}

suspend fun <T : Any> WeakRefHolder<T>.onUi(block: suspend T.() -> Unit) {
    onMainWithReferent { it.block() }
}

suspend fun <T : Any> onMain(holder: WeakRefHolder<T>, block: suspend T.() -> Unit) {
    holder.onMainWithReferent { it.block() }
}

suspend fun <T : Any> WeakRefHolder<T>.runWithContext(block: suspend T.() -> Unit) {
    onMainWithReferent { it.block() }
}

suspend fun <T : Any> runIfAlive(holder: WeakRefHolder<T>, block: suspend T.() -> Unit) {
    holder.onMainWithReferent { it.block() }
}

suspend fun <T : Any> WeakRefHolder<T>.runOnRef(block: suspend T.() -> Unit) {
    onMainWithReferent { it.block() }
}

suspend fun <T : Any> WeakRefHolder<T>.runWithRef(block: suspend T.() -> Unit) {
    onMainWithReferent { it.block() }
}

suspend fun <T : Any> WeakRefHolder<T>.useReferent(block: suspend T.() -> Unit) {
    onMainWithReferent { it.block() }
}

suspend fun <T : Any> WeakRefHolder<T>.runUIAwareTask(block: suspend T.() -> Unit) {
    onMainWithReferent { it.block() }
}

suspend fun <T : Any> WeakRefHolder<T>.runWithActivity(block: suspend T.() -> Unit) {
    onMainWithReferent { it.block() }
}

suspend fun <T : Any> WeakRefHolder<T>.withWeakRef(block: suspend T.() -> Unit) {
    onMainWithReferent { it.block() }
}

suspend fun <T : Any> WeakRefHolder<T>.withViewRef(block: suspend T.() -> Unit) {
    onMainWithReferent { it.block() }
}

/**
 * Posts [block] to the main thread with the held object as receiver and argument; runs it right away when the caller
 * already is on the main thread. Returns false, and runs nothing, when the object is gone.
 */
fun <T : Any> WeakRefHolder<T>.uiThread(block: T.(T) -> Unit): Boolean {
    val referent = weakRef.get() ?: return false
    postToMainThread { referent.block(referent) }
    return true
}

/** Posts [block] to the main thread with this context as receiver; always returns true. */
fun Context.uiThread(block: Context.() -> Unit): Boolean {
    postToMainThread { block() }
    return true
}

// Main thread blocks that need no holder.

/** Posts [block] to the main thread; it runs right away when the caller already is on the main thread. */
fun onMain(block: () -> Unit) = postToMainThread(block)

fun runOnMain(block: () -> Unit) = postToMainThread(block)

/** Runs [block] with this context on the main thread: right away when the caller is on it, else posted to it. */
fun Context.runOnUiThread(block: Context.() -> Unit) = postToMainThread { block() }

/** Posts [block] to the main thread, where it runs only while the fragment is still added. */
fun Fragment.onUiThread(block: Fragment.() -> Unit) = postToMainThread { if (isAdded) block() }

/** Launches [block] in [scope] on the main thread, with the receiver as receiver of the block. */
fun <T> T.runOnScope(scope: CoroutineScope, block: suspend T.() -> Unit): Job =
    scope.launch(Dispatchers.Main) { block() }
