/*
 * Builds a two-tab pager with explore and friends project pages, added in that order, and reserves
 * room for the tab layout.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.util.FragmentLazyView

class CommunityFragment : PagerScreenFragment() {

    override fun rebuildPages() {
        addPage(Screen.EXPLORE_PROJECTS, R.string.explore)
        addPage(Screen.FRIENDS_PROJECTS, R.string.friends)
    }

    override fun hasTabLayoutSpace() = true

    /**
     * The view is looked up lazily from the fragment layout by id.
     */
    val findFriendsView by FragmentLazyView<View>(this, R.id.rlFindFriends)

    override val screen = Screen.COMMUNITY

    override val layoutRes: Int get() = R.layout.fragment_community

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // The find-friends view is hidden whenever the view is created.
        findFriendsView.visibility = View.GONE
    }
}
