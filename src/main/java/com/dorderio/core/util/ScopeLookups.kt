package com.dorderio.core.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.plus

/*
 * The coroutine scope that belongs to an object: a lifecycle owner's (activity, fragment) scope,
 * the owner behind a wrapped context or a view, and otherwise the app-wide scope, which lives as
 * long as the process.
 */

private fun Context.findLifecycleOwner(): LifecycleOwner? {
    var context: Context? = this
    while (context != null) {
        if (context is LifecycleOwner)
            return context
        context = (context as? ContextWrapper)?.baseContext
    }
    return null
}

/** The lifecycle scope of the context's activity, or null when it has none. */
val Context?.lifecycleScopeOrNull: LifecycleCoroutineScope?
    get() = this?.findLifecycleOwner()?.lifecycleScope

/** The object's own scope: its lifecycle scope, itself when it is a scope, or the app-wide scope. */
fun lifecycleScopeOf(owner: Any?): CoroutineScope = when (owner) {
    is LifecycleOwner -> owner.lifecycleScope
    is CoroutineScope -> owner
    is ViewModel -> owner.viewModelScope
    is Context -> owner.lifecycleScopeOrNull ?: appWideScope
    is View -> owner.findViewTreeLifecycleOwner()?.lifecycleScope ?: owner.context.lifecycleScopeOrNull ?: appWideScope
    else -> appWideScope
}

fun lifecycleScopeFor(owner: Any?): CoroutineScope = lifecycleScopeOf(owner)

fun coroutineScopeOf(owner: Any?): CoroutineScope = lifecycleScopeOf(owner)

fun coroutineScopeFor(owner: Any?): CoroutineScope = lifecycleScopeOf(owner)

fun Context.getLifecycleScope(): CoroutineScope = lifecycleScopeOf(this)

/** A context has no view model, so this is its lifecycle scope. */
fun Context.getViewModelScope(): CoroutineScope = lifecycleScopeOf(this)

val Context.contextScope: CoroutineScope
    get() = lifecycleScopeOf(this)

fun Context.contextScope(): CoroutineScope = lifecycleScopeOf(this)

/** The scope background work of the context runs in. */
val Context.asyncScope: CoroutineScope
    get() = lifecycleScopeOf(this)

fun Activity.activityScope(): CoroutineScope = lifecycleScopeOf(this)

@JvmName("activityScopeOf")
fun activityScope(context: Context): CoroutineScope = lifecycleScopeOf(context)

/** The scope of the lifecycle the view is shown in. */
fun View.findLifecycleScope(): CoroutineScope = lifecycleScopeOf(this)

/** The app-wide scope, on the IO dispatcher. */
fun ioScope(): CoroutineScope = appWideScope + Dispatchers.IO

/** The app-wide scope, for handlers that belong to no screen. */
fun handlerScope(): CoroutineScope = appWideScope
