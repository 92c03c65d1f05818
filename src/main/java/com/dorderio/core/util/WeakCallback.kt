package com.dorderio.core.util

import androidx.fragment.app.Fragment
import com.squareup.picasso.Callback
import java.lang.ref.WeakReference

/**
 * A [Callback] that doesn't leak a reference to the supplied caller and tells the [callback] whether loading succeeded.
 * Success is only reported to fragments that still have an active view.
 */
class WeakCallback<T: Any?>(caller: T, private val callback: T.(Boolean) -> Unit) : Callback {
    /**
     * A weak reference lets the caller be collected; callbacks after collection do nothing.
     */
    private val callerRef = WeakReference(caller)

    override fun onSuccess() {
        callerRef.get()?.let {
            // Non-fragment callers always get success; errors reach any caller still alive.
            if (it !is Fragment || it.hasActiveView)
                callback(it, true)
        }
    }

    override fun onError(e: Exception?) {
        callerRef.get()?.let {
            callback(it, false)
        }
    }

}
