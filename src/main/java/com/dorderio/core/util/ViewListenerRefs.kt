/*
 * Remembers a pre-draw listener and an attach-state listener through weak references, so both can
 * later be detached from a view in one call. setListeners only records the two listeners and does
 * not register them anywhere; the caller attaches them to the view itself. clearListeners then
 * removes whichever listeners are still reachable from the given view and drops both references.
 * This leaves the object ready for another setListeners call.
 */
package com.dorderio.core.util

import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference

/**
 * Holds weak references to a view tree observers listeners for easy removal
 */
class ViewListenerRefs {
    private var preDrawListenerRef: WeakReference<ViewTreeObserver.OnPreDrawListener>? = null
        private get
        private set

    private var attachListenerRef: WeakReference<View.OnAttachStateChangeListener>? = null
        private get
        private set

    /**
     * Null when nothing is stored or the listener has already been garbage collected, because only
     * a weak reference is kept.
     */
    private val attachStateChangeListener: View.OnAttachStateChangeListener?
        get() = attachListenerRef?.get()

    private val preDrawListener: ViewTreeObserver.OnPreDrawListener?
        get() = preDrawListenerRef?.get()

    /**
     * Overwrites any earlier references without detaching the earlier listeners from their view.
     */
    fun setListeners(onPreDrawListener: ViewTreeObserver.OnPreDrawListener, onAttachStateChangeListener: View.OnAttachStateChangeListener) {
        preDrawListenerRef = WeakReference(onPreDrawListener)
        attachListenerRef = WeakReference(onAttachStateChangeListener)
    }

    /**
     * The defaults read the referents at call time, so a listener that was already collected is
     * silently not removed. With a null view, only the stored references are dropped. Explicit
     * arguments replace the defaults, but the stored references are cleared anyway.
     */
    fun clearListeners(
        view: View?,
        onPreDraw: ViewTreeObserver.OnPreDrawListener? = preDrawListener,
        onAttachStateChange: View.OnAttachStateChangeListener? = attachStateChangeListener
    ) {
        if (onPreDraw != null) {
            if (view != null) {
                val vto = view.viewTreeObserver
                vto?.removeOnPreDrawListener(onPreDraw)
            }
        }
        preDrawListenerRef?.clear()
        preDrawListenerRef = null

        if (onAttachStateChange != null) {
            if (view != null) {
                view.removeOnAttachStateChangeListener(onAttachStateChange)
            }
        }
        attachListenerRef?.clear()
        attachListenerRef = null
    }
}
