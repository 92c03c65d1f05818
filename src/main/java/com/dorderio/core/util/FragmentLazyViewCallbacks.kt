package com.dorderio.core.util

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import java.util.concurrent.ConcurrentHashMap

/**
 * Resets or detaches registered lazy views as their fragments' views and instances are destroyed,
 * and registers itself with the manager only while views are tracked.
 */
internal class FragmentLazyViewCallbacks(fragmentManager: FragmentManager) : FragmentManager.FragmentLifecycleCallbacks() {

    var fragmentManager: FragmentManager? = fragmentManager
        private set

    private var registered = false

    /**
     * The [LazyView]s registered for each fragment, keyed by the fragment's hash code.
     */
    private val lazyViewsByFragment = ConcurrentHashMap<Int, MutableSet<LazyView<*>>>()

    /**
     * Registers a [lazyView] of the fragment with the given [fragmentHashCode], starting to listen to fragment
     * lifecycle events first if not done yet.
     */
    fun registerLazyView(fragmentHashCode: Int, lazyView: LazyView<*>) {
        // Registration only happens once, and never after onFragmentDestroyed has released the
        // manager; later views then get new callbacks (fragmentLazyViewCallbacks hands out no released ones).
        if (!registered) {
            fragmentManager?.let {
                it.registerFragmentLifecycleCallbacks(this, false)
                registered = true
            }
        }

        if (registered)
            // Views for the same hash code share one set, so duplicate registrations are kept only
            // once.
            lazyViewsByFragment[fragmentHashCode]?.add(lazyView) ?: lazyViewsByFragment.put(fragmentHashCode, mutableSetOf(lazyView))
    }

    override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
        lazyViewsByFragment[f.hashCode()]?.forEach {
            it.setFragment(f)
        }
    }

    override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
        // Only the view is gone here; the fragment reference stays so the views can be rebuilt
        // when a new view is created.
        lazyViewsByFragment[f.hashCode()]?.forEach { it.reset() }
    }

    override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
        // The fragment is gone for good, so drop its views' references to it
        lazyViewsByFragment.remove(f.hashCode())?.forEach {
            it.clearFragment()
        }

        // Unregister the callbacks once no fragment has lazy views left
        if (lazyViewsByFragment.isEmpty()) {
            fragmentManager?.unregisterFragmentLifecycleCallbacks(this)
            fragmentManager = null
            registered = false
        }
    }
}
