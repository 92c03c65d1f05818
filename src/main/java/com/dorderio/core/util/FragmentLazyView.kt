package com.dorderio.core.util

import android.util.Log
import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.isActive

/**
 * Lazily finds the view with [id] in the view of a fragment and registers itself with the callbacks kept per fragment manager.
 *
 * Passing [optional] as `true` makes [isInitialized] reflect the binding status, so it may be `true` even if [value] is `null`;
 * an optional lookup is declared with a nullable [T].
 */
class FragmentLazyView<T>(f: Fragment, @param:IdRes private val id: Int, private val optional: Boolean = false) : Lazy<T> {

    /**
     * Nullable so clearFragment can drop the fragment reference while the lazy object is still
     * held.
     */
    private var fragment: Fragment? = f
    private var view: T? = null
    private var bound = false

    fun setFragment(f: Fragment) {
        fragment = f
    }

    fun clearFragment() {
        fragment = null
    }

    fun reset() {
        view = null
        bound = false
    }

    /**
     * A non-optional view only counts as initialized once found; an optional one also once a
     * lookup was bound, even if nothing was found.
     */
    override fun isInitialized() = view != null || (optional && bound)

    @Suppress("UNCHECKED_CAST")
    override val value: T
        get() {
            if (view == null) {
                fragment?.let { f ->
                    try {
                        // parentFragmentManager throws when the fragment is not attached; that is
                        // logged and the lookup is skipped until the next access.
                        f.parentFragmentManager
                    } catch (e: Throwable) {
                        if (e is CancellationException)
                            throw e

                        logThrowable(Log.WARN, e)
                        null
                    }?.let { fm ->
                        var callbacks = fragmentLazyViewCallbacks[fm.hashCode()]
                        if (callbacks == null) {
                            callbacks = FragmentLazyViewCallbacks(fm)
                            fragmentLazyViewCallbacks.put(fm.hashCode(), callbacks)
                        }
                        callbacks.registerLazyView(f.hashCode(), this)

                        view = if (optional) {
                            f.view?.findViewById<View>(id) as? T
                        } else {
                            // Non-optional lookup uses requireView, which throws when the fragment
                            // has no view, and an unchecked cast.
                            f.requireView().findViewById<View>(id) as T
                        }

                        // A result found after the lifecycle scope was cancelled is discarded, so
                        // a stale view is never cached.
                        if (f.lifecycleScope.isActive)
                            bound = true
                        else
                            view = null // We will evaluate again next time
                    }
                }
            }

            return view as T
        }
}
