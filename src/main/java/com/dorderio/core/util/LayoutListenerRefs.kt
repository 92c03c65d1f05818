package com.dorderio.core.util

import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference

/**
 * Holds the global-layout and attach listeners of one pending layout wait, as ViewListenerRefs does
 * for pre-draw listeners, so they can be removed together. The listeners are held weakly; the view
 * keeps them alive while they are registered.
 */
class LayoutListenerRefs {
    private var layoutListenerRef: WeakReference<ViewTreeObserver.OnGlobalLayoutListener>? = null

    private var attachListenerRef: WeakReference<View.OnAttachStateChangeListener>? = null

    /** Replaces any earlier pair without unregistering it. */
    fun setListeners(layoutListener: ViewTreeObserver.OnGlobalLayoutListener, attachListener: View.OnAttachStateChangeListener) {
        layoutListenerRef = WeakReference(layoutListener)
        attachListenerRef = WeakReference(attachListener)
    }

    /**
     * Removes the listeners from [view] (the stored ones unless others are given) and forgets them.
     * With a null view nothing is unregistered, but the references are still dropped.
     */
    fun clearListeners(
        view: View?,
        layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = layoutListenerRef?.get(),
        attachListener: View.OnAttachStateChangeListener? = attachListenerRef?.get()
    ) {
        if (view != null) {
            if (layoutListener != null)
                view.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
            if (attachListener != null)
                view.removeOnAttachStateChangeListener(attachListener)
        }
        layoutListenerRef?.clear()
        layoutListenerRef = null
        attachListenerRef?.clear()
        attachListenerRef = null
    }
}
