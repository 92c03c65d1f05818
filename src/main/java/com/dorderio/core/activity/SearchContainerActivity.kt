/*
 * Adds search to a container activity by wiring the Search interface into the activity lifecycle
 * and its search menu. initSearch runs before super.onCreate, and the search state is written
 * after the base state on save. Each listener callback calls the Search default and then fixes its
 * own return value.
 */
package com.dorderio.core.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import com.dorderio.businesscards.R
import com.dorderio.core.util.Search

/**
 * A container activity with a search menu item.
 */
open class SearchContainerActivity : ContainerActivity(), Search {
    override var searchAction: MenuItem? = null
    override var placeholder: MenuItem? = null
    override val menuResId = R.menu.search
    override var searchView: SearchView? = null
    override var query = ""

    /**
     * The base menu result is returned unchanged, whatever the Search default decides.
     */
    override fun onSearchMenuCreated(result: Boolean, menu: Menu, menuItemId: Int, suggestionScheme: String?, authority: String?): Boolean {
        super.onSearchMenuCreated(result, menu, menuItemId, suggestionScheme, authority)
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        initSearch(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu) =
        onSearchMenuCreated(super.onCreateOptionsMenu(menu), menu)

    /**
     * Returning true lets the search item expand.
     */
    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        super.onMenuItemActionExpand(item)
        return true
    }

    /**
     * Returning true lets the search item collapse.
     */
    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        super.onMenuItemActionCollapse(item)
        return true
    }

    /**
     * Returning false keeps SearchView's default suggestion handling.
     */
    override fun onQueryTextChange(query: String?): Boolean {
        super.onQueryTextChange(query)
        return false
    }

    override fun onQueryTextSubmit(query: String?) =
        super.onQueryTextSubmit(query)

    /**
     * Returning true keeps the selected suggestion out of the query text.
     */
    override fun onSuggestionSelect(position: Int) = true

    /**
     * Returning true stops SearchView's default suggestion launch.
     */
    override fun onSuggestionClick(position: Int): Boolean {
        super.onSuggestionClick(position)
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveSearchState(outState)
    }
}
