package com.dorderio.core.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment

/*
 * Questions about a fragment's state that screens ask before touching their views, and lookups of
 * the activity or screen fragment behind a fragment or context.
 */

/** Attached to a live activity: added, not detached or being removed, activity not finishing. */
val Fragment.isAlive: Boolean
    get() = isAdded && !isDetached && !isRemoving && activity?.let { !it.isFinishing && !it.isDestroyed } == true

@JvmName("isAliveNow")
fun Fragment.isAlive(): Boolean = isAlive

/** Alive and with a view to update. */
val Fragment.isUsable: Boolean
    get() = isAlive && view != null

@JvmName("isUsableNow")
fun Fragment.isUsable(): Boolean = isUsable

val Fragment.isAttached: Boolean
    get() = isAdded && !isDetached && activity != null

/** Its view has been created and it is still added. */
fun Fragment.isReady(): Boolean = isAdded && view != null

/** Its view exists, whether or not it is shown. */
val Fragment.isCreated: Boolean
    get() = view != null && lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)

/** Added and visible. */
fun Fragment.isShown(): Boolean = isAdded && isVisible

/** Visible and resumed, so the user can see it now. */
val Fragment.isShowing: Boolean
    get() = isAdded && isVisible && isResumed

/** A screen answers from its user-visibility state, any other fragment from being resumed and visible. */
fun Fragment.isVisibleToUser(): Boolean =
    (this as? ScreenFragment)?.let { it.isUserVisible && it.isAdded } ?: (isResumed && isVisible)

/**
 * Nothing is shown over the fragment: it is visible and no other fragment of its manager was
 * added after it in the same container and is visible (one of another container, such as the
 * banner above the screens, or a dialog's, such as the sheet whose button asks the screen to act,
 * does not cover it).
 */
fun Fragment.isOnTop(): Boolean {
    if (!isAdded || !isVisible)
        return false
    val manager = try {
        parentFragmentManager
    } catch (e: IllegalStateException) {
        return false
    }
    return manager.fragments.lastOrNull { it.isVisible && it.view != null && it.id == id } === this
}

/** The first screen fragment of the manager that matches. */
fun FragmentManager.findScreenFragment(predicate: (ScreenFragment) -> Boolean): ScreenFragment? =
    fragments.firstOrNull { it is ScreenFragment && predicate(it) } as ScreenFragment?

private fun Context.unwrapActivity(): Activity? {
    var context: Context? = this
    while (context != null) {
        if (context is Activity)
            return context
        context = (context as? ContextWrapper)?.baseContext
    }
    return null
}

fun Fragment.findToolbarActivity(): ToolbarActivity? = activity as? ToolbarActivity

fun findToolbarActivity(context: Context?): ToolbarActivity? = context?.unwrapActivity() as? ToolbarActivity

fun Activity?.asToolbarActivity(): ToolbarActivity? = this as? ToolbarActivity

fun Context.findFragmentActivity(): FragmentActivity? = unwrapActivity() as? FragmentActivity
