/*
 * Defers work on a view until its host allows a layout update. Each helper runs its callback at
 * once when the toolbar activity, the optional condition and the optional fragment all permit it.
 * Otherwise it registers a global-layout or pre-draw listener that retries on each pass. The
 * listeners hold the view, item view and fragment weakly, and are unregistered through a refs
 * object once a one-shot callback runs, the view leaves its window, or the activity or fragment is
 * gone. When a listener runs the callback, it first clears the activity's
 * shouldWaitUntilLayoutSettled flag.
 */
package com.dorderio.core.util

import android.view.View
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import com.dorderio.core.base.findActivity
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

/**
 * Same as the fragment version with no fragment, so only the activity and the condition are
 * checked.
 */
fun <V : View> V.addLayoutListener(
    condition: ((V) -> Boolean)? = null,
    continuous: Boolean = false,
    onLayout: (V) -> Unit
) = addLayoutListenerForFragment(null, condition, continuous, onLayout)

/**
 * Runs [onLayout] right away when possible, otherwise on a later global layout pass. Keeps listening if [continuous].
 */
fun <V : View> V.addLayoutListenerForFragment(
    fragment: Fragment?,
    condition: ((V) -> Boolean)? = null,
    continuous: Boolean = false,
    onLayout: (V) -> Unit
): LayoutListenerRefs? {
    // A fragment view whose tag contains this marker bypasses every check: onLayout runs once, and
    // no listener is registered.
    val executeLayoutChangesImmediately = fragment?.view?.tag?.toString()?.contains("EXECUTE_LAYOUT_CHANGES_IMMEDIATELY") == true

    if (executeLayoutChangesImmediately) {
        onLayout(this)
        return null
    }

    // Each check uses != false, so a missing activity, condition or fragment counts as passing.
    // Returning null here tells the caller that no listener was registered.
    if (!continuous && toolbarActivityOf(this)?.run { !shouldWaitUntilLayoutSettled && canUpdateLayout() } != false && condition?.invoke(this) != false && fragment?.hasActiveView != false) {
        onLayout(this)
        return null
    }

    // The refs object lets either listener unregister both of them together.
    val refs = LayoutListenerRefs()

    val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        // Weak references keep the registered listener from holding the view or fragment alive.
        val viewRef = WeakReference(this@addLayoutListenerForFragment)
        val fragmentRef = fragment?.let { WeakReference(it) }

        override fun onGlobalLayout() {
            val view = viewRef.get()

            // Once the host is gone, the listeners are removed without calling onLayout.
            if (view == null || view.isDetachedFromHost(fragmentRef))
                refs.clearListeners(view, this)
            else if (toolbarActivityOf(view)?.canUpdateLayout() != false && condition?.invoke(view) != false) {
                // Clear the flag only once onLayout is about to run, not when the listener is attached
                toolbarActivityOf(view)?.shouldWaitUntilLayoutSettled = false
                // Unregistering before onLayout means a layout pass that onLayout itself causes
                // does not repeat a one-shot callback.
                if (!continuous)
                    refs.clearListeners(view, this)
                onLayout(view)
            }
        }
    }

    // Detaching from the window removes both listeners, so a view that leaves the window never
    // gets its callback.
    val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = Unit

        override fun onViewDetachedFromWindow(v: View) {
            // Stop listening once the view leaves the window
            refs.clearListeners(v, attachListener = this)
        }
    }

    refs.setListeners(layoutListener, attachListener)

    if (toolbarActivityOf(this)?.run { !shouldWaitUntilLayoutSettled && canUpdateLayout() } != false && condition?.invoke(this) != false && fragment?.hasActiveView != false)
        onLayout(this)

    viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
    addOnAttachStateChangeListener(attachListener)

    return refs
}

/**
 * Runs [onLayout] once the view has been laid out with a non-empty size.
 */
fun <V : View> V.addOnLayoutListener(
    fragment: Fragment?,
    onLayout: (V) -> Unit
) = addLayoutListenerForFragment(fragment, { it.isViewReady }, false, onLayout)

/**
 * Shorthand for addOnLayoutListener with no fragment.
 */
fun <V : View> V.whenLaidOut(onLayout: (V) -> Unit) = addOnLayoutListener(null, onLayout)

// Laid out with a non-empty size; if that check fails, the size alone decides
val <V : View> V.isViewReady: Boolean
    get() = try {
        // One positive dimension is enough, so a view 0 wide and 50 high counts as ready.
        isLaidOut && (width > 0 || height > 0)
    } catch (t: Throwable) {
        // A cancellation is rethrown rather than logged, so coroutine cancellation still
        // propagates.
        if (t is CancellationException) throw t
        log(6, t)
        width > 0 || height > 0
    }

/**
 * A one-shot pre-draw variant that also requires itemView to still have a parent, such as a
 * recycled list item still attached.
 */
fun <V : View> V.addPreDrawListener(
    itemView: View,
    fragment: Fragment?,
    onLayout: (V) -> Unit
) {
    val activity = toolbarActivityOf(this)
    // Without a toolbar activity, only readiness, the fragment and itemView's parent decide.
    if ((activity == null || !activity.shouldWaitUntilLayoutSettled && activity.canUpdateLayout()) && isViewReady && fragment?.hasActiveView != false && itemView.parent != null) {
        onLayout(this)
    } else {
        val refs = ViewListenerRefs()

        val preDrawListener = object : ViewTreeObserver.OnPreDrawListener {
            val viewRef = WeakReference(this@addPreDrawListener)
            val itemViewRef = WeakReference(itemView)
            val fragmentRef = fragment?.let { WeakReference(it) }

            override fun onPreDraw(): Boolean {
                val view = viewRef.get()
                if (view == null || view.isDetachedFromHost(fragmentRef)) {
                    refs.clearListeners(view, this)
                } else {
                    val currentItemView = itemViewRef.get()

                    // If the item view was collected or lost its parent, the listener is dropped
                    // and onLayout never runs.
                    if (currentItemView?.parent != null) {
                        // While the activity refuses updates, the listener stays registered and
                        // retries on the next pre-draw.
                        if (toolbarActivityOf(view)?.canUpdateLayout() != false) {
                            toolbarActivityOf(view)?.shouldWaitUntilLayoutSettled = false

                            refs.clearListeners(view, this)
                            onLayout(view)
                        }
                    } else
                        refs.clearListeners(view, this)
                }
                // Returning true on every path lets each frame draw; the listener never cancels
                // drawing.
                return true
            }
        }

        val attachListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit

            override fun onViewDetachedFromWindow(v: View) {
                refs.clearListeners(v, onAttachStateChange = this)
            }
        }

        refs.setListeners(preDrawListener, attachListener)

        viewTreeObserver?.addOnPreDrawListener(preDrawListener)
        addOnAttachStateChangeListener(attachListener)
    }
}

// True if the view's activity is gone or destroyed, or the referenced fragment no longer has an active view
private fun View.isDetachedFromHost(fragmentRef: WeakReference<Fragment>?): Boolean {
    // A context that yields no activity counts as detached.
    val activity = context?.findActivity() ?: return true
    if (activity.isDestroyed) return true
    if (fragmentRef != null) {
        val fragment = fragmentRef.get()
        if (fragment == null || !fragment.hasActiveView) return true
    }
    return false
}
