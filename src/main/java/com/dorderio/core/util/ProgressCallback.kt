/*
 * Shows a progress view while a Picasso image load runs and hides it when the load succeeds or
 * fails, then reports the outcome to an optional callback invoked on the caller. Both the progress
 * view and the caller are held weakly, so a pending load keeps neither alive.
 */
package com.dorderio.core.util

import android.view.View
import androidx.fragment.app.Fragment
import com.squareup.picasso.Callback
import java.lang.ref.WeakReference

class ProgressCallback<T>(progress: View, caller: T?, private val callback: (T?.(Boolean) -> Unit)? = null) : Callback {

    private val progressRef = WeakReference(progress)
    private val callerRef = WeakReference(caller)

    init {
        progress.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progressRef.get()?.visibility = View.INVISIBLE
    }

    override fun onSuccess() {
        hideProgress()

        // The callback runs only while the caller is still reachable and, for a fragment, only
        // while hasActiveView holds; success passes true.
        callerRef.get()?.let { caller ->
            if (caller !is Fragment || caller.hasActiveView)
                callback?.invoke(caller, true)
        }
    }

    override fun onError(e: Exception?) {
        hideProgress()

        // Uses the same guard as onSuccess and passes false for the failure.
        callerRef.get()?.let { caller ->
            if (caller !is Fragment || caller.hasActiveView)
                callback?.invoke(caller, false)
        }
    }

}
