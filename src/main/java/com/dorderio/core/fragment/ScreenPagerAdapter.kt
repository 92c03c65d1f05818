/*
 * Supplies a view pager with fragments built from a Pager's page descriptors. It holds the Pager
 * only weakly, so each callback returns an empty or null answer once the Pager is gone. getItem
 * creates and tags each fragment, while instantiateItem and destroyItem keep pager.fragments in
 * step with the fragments that are actually attached.
 */
package com.dorderio.core.fragment

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dorderio.core.base.Pager
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.takeIfNotEmpty
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

/**
 * Prefers the host fragment's child manager and falls back to the activity's; the result is null
 * when the Pager has neither.
 */
private fun Pager.childFragmentManagerOf() = fragment?.childFragmentManager ?: ownerActivity?.supportFragmentManager

open class ScreenPagerAdapter(pager: Pager) : FragmentPagerBase(pager.childFragmentManagerOf()) {
    /**
     * Held weakly so the adapter does not keep the Pager alive; every other member reads it
     * through the pager getter and handles null.
     */
    @JvmField
    val pagerRef = WeakReference(pager)

    override fun getPageTitle(position: Int) = pager?.tabTitles?.get(position)

    val pager: Pager? get() = pagerRef.get()

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // Removed before super runs, so the entry is gone even if super throws.
        pager?.fragments?.remove(position)
        try {
            super.destroyItem(container, position, item)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            // Only IllegalStateException is swallowed and logged; cancellation and every other
            // throwable propagates.
            if (e !is IllegalStateException)
                throw e

            logThrowable(6, e)
        }
    }

    override fun getCount() = pager?.count ?: 0

    override fun getItem(position: Int): Fragment? {
        val pager = pager ?: return null
        val pageDescriptor = pager.pages[position] as ScreenDescriptor
        return pageDescriptor.create().also {
            pager.onPageFragmentBound(position, pageDescriptor, it)

            // These keys are set after onPageFragmentBound has run, so that callback sees the
            // fragment before they are written; page_title is stored only when the title is
            // non-empty.
            it.ensureArguments().putInt("page", position)

            it.ensureArguments().putBoolean("request_windows_insets", true)

            getPageTitle(position)?.takeIfNotEmpty()?.let { title ->
                it.ensureArguments().putString("page_title", title)
            }

            pager.fragments[position] = it

            pager.onPageFragmentCreated(position, it)
        }
    }

    /**
     * Finds the fragment's index in pager.fragments; a missing entry or a gone Pager yields
     * POSITION_NONE.
     */
    override fun getItemPosition(`object`: Any) = pager?.fragments?.indexOfValue(`object` as ScreenFragment).let { it ?: -1 }.takeUnless { it < 0 } ?: POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any = super.instantiateItem(container, position).apply {
        (this as? ScreenFragment)?.let {
            pager?.let { pager ->
                pager.fragments[position] = it

                // An item that is already subscribed and resumed, and is also a Recycler, is
                // refreshed in place.
                if (it.isSubscribed && it.isResumed)
                    (this as? Recycler<*>)?.notifyDataSetChanged()

                pager.onPageFragmentCreated(position, it)
            }
        }
    }
}
