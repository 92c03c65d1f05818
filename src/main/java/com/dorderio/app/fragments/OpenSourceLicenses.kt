/*
 * Shows the license list built by the AboutLibraries library inside this screen and links that
 * library's RecyclerView to toolbar scrolling. onCreateView sets up the screen and returns an
 * empty FrameLayout with the container id. onViewCreated then places the library fragment in it
 * synchronously and attaches a toolbar scroll listener to its list, which onDestroyView detaches
 * again.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.attachToolbarScrollListener
import com.dorderio.core.util.detachToolbarScrollListener
import com.mikepenz.aboutlibraries.LibsBuilder

class OpenSourceLicenses : ScreenFragment() {
    override val screen = Screen.OPEN_SOURCE_LICENSES

    // The library's own list screen, shown inside this screen's container.
    val licenses = LibsBuilder().supportFragment()

    override fun layoutId(): Int = 0

    private var scrollListener3: RecyclerView.OnScrollListener? = null

    override fun onViewCreated2(savedInstanceState: Bundle?) { }

    /**
     * Setup runs before the license library builds its view; layoutId is 0 since the list is the
     * library's fragment, added to the returned container once it is created.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setupScreen(savedInstanceState)

        val root = FrameLayout(inflater.context).apply { id = R.id.container }

        return root
    }

    override fun onDestroyView() {
        detachToolbarScrollListener(view?.findViewById<View>(R.id.cardListView) as? RecyclerView, scrollListener3)

        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // commitNow makes the child fragment create its view right away, so the lookup below can
        // find the list.
        childFragmentManager.beginTransaction().replace(R.id.container, licenses).commitNow()

        (licenses.view?.findViewById<View>(R.id.cardListView) as? RecyclerView)?.let { scrollListener3 = attachToolbarScrollListener(it) }
    }

    override fun clearItems() {
        // Reports a zero scroll so the toolbar matches the list's current position; when the list
        // is not found, the method returns before super.clearItems.
        scrollListener3?.onScrolled(view?.findViewById<View>(R.id.cardListView) as? RecyclerView ?: return, 0, 0)

        super.clearItems()
    }
}
