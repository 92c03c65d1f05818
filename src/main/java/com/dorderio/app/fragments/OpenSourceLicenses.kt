package com.dorderio.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.attachToolbarScrollListener
import com.dorderio.core.util.detachToolbarScrollListener
import com.mikepenz.aboutlibraries.b_2

class OpenSourceLicenses : ScreenFragment() {
    override val screen = Screen.OPEN_SOURCE_LICENSES

    val licenses = b_2()

    override fun layoutId(): Int = 0

    private var scrollListener3: RecyclerView.OnScrollListener? = null

    /**
     * Empty because the library inflates and sets up the view itself.
     */
    override fun onViewCreated2(savedInstanceState: Bundle?) { }

    /**
     * Setup runs before the license library builds its view; layoutId is 0 since inflation is
     * delegated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setupScreen(savedInstanceState)

        val root = licenses.j(inflater.context, inflater, container, savedInstanceState, arguments)

        (root.findViewById<View>(R.id.cardListView) as? RecyclerView)?.let { scrollListener3 = attachToolbarScrollListener(it) }

        return root
    }

    override fun onDestroyView() {
        // Detached before the library tears down its view so the list can still be found.
        detachToolbarScrollListener(view?.findViewById<View>(R.id.cardListView) as? RecyclerView, scrollListener3)

        licenses.k()

        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        licenses.l(view, savedInstanceState)
    }

    override fun clearItems() {
        // Reports a zero scroll so the toolbar resets to the top; skipped when there is no list.
        scrollListener3?.onScrolled(view?.findViewById<View>(R.id.cardListView) as? RecyclerView ?: return, 0, 0)

        super.clearItems()
    }
}
