package com.dorderio.core.util

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Filter
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.FragmentActivity
import com.dorderio.businesscards.R
import com.dorderio.core.view.ArrayAdapterSearchView

/**
 * An activity with a search field in its options menu. What is typed there goes to the [Searchable]
 * screen shown in its container: suggestions while typing, the query on submit.
 */
interface Search : SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, MenuItem.OnActionExpandListener {
    var searchAction: MenuItem?

    /** A menu item hidden while the search field is open. */
    var placeholder: MenuItem?

    var searchView: SearchView?

    var query: String

    /** What picking a suggestion does. */
    enum class Submit {
        /** The suggestion is handed to [Searchable.onSuggestionSelected]. */
        SUGGESTION,

        /** The typed query is submitted, for a suggestion that offers to search it. */
        QUERY,

        /** As [QUERY], for a suggestion that stands for a search button. */
        QUERY_FROM_BUTTON,

        /** The suggestion's own handler already did everything. */
        NOTHING
    }

    /** The screen that receives the search: the one in the container, when it is [Searchable]. */
    val searchable: Searchable?
        get() = (this as? FragmentActivity)?.supportFragmentManager?.findFragmentById(R.id.container) as? Searchable

    fun initSearch(savedInstanceState: Bundle?) {
        query = savedInstanceState?.getString(Searchable.QUERY_KEY) ?: query
    }

    fun saveSearchState(outState: Bundle) {
        outState.putString(Searchable.QUERY_KEY, query)
    }

    /** Whether the search item is shown in the options menu. */
    fun isSearchVisible(): Boolean = true

    /** Called after the search field was closed and its query cleared. */
    fun onSearchCleared() {}

    /**
     * As [onSearchMenuCreated] for the default search item, which tests then find by
     * [searchTestKey] and its text field by [searchFieldTestKey].
     */
    fun setUpSearch(result: Boolean, menu: Menu, searchTestKey: String? = null, searchFieldTestKey: String? = null): Boolean {
        onSearchMenuCreated(result, menu)
        searchTestKey?.let { key -> searchAction?.let { MenuItemCompat.setContentDescription(it, key) } }
        searchFieldTestKey?.let { key ->
            searchView?.findViewById<View>(androidx.appcompat.R.id.search_src_text)?.contentDescription = key
        }
        return result
    }

    /** Hands [query] to the [searchable] screen; [clearFocus] also closes the keyboard. */
    fun submitQuery(query: String?, clearFocus: Boolean): Boolean {
        this.query = query ?: ""
        if (clearFocus)
            searchView?.clearFocus()
        return searchable?.onQueryTextSubmit(this.query) ?: false
    }

    /**
     * Sets up the search item [menuItemId] of [menu], adding it when the menu has none, and opens it
     * again with the last query. Returns [result] unchanged. With a suggestion [authority] the
     * search field also uses the searchable configuration of the activity.
     */
    fun onSearchMenuCreated(
        result: Boolean,
        menu: Menu,
        menuItemId: Int = MENU_ITEM_ID,
        suggestionScheme: String? = null,
        authority: String? = null
    ): Boolean {
        val activity = this as? Activity ?: return result
        val item = menu.findItem(menuItemId) ?: menu.add(Menu.NONE, menuItemId, Menu.NONE, android.R.string.search_go).apply {
            setIcon(android.R.drawable.ic_menu_search)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            actionView = ArrayAdapterSearchView(activity)
        }
        searchAction = item
        item.isVisible = isSearchVisible()
        item.setOnActionExpandListener(this)

        val view = item.actionView as? SearchView
        searchView = view
        view?.let {
            it.setOnQueryTextListener(this)
            it.setOnSuggestionListener(this)
            it.isFocusable = searchable?.getIsFocusable() ?: true
            if (authority != null && suggestionScheme != null) {
                val searchManager = activity.getSystemService(Activity.SEARCH_SERVICE) as? android.app.SearchManager
                it.setSearchableInfo(searchManager?.getSearchableInfo(activity.componentName))
            }
        }

        if (query.isNotEmpty()) {
            val savedQuery = query
            item.expandActionView()
            view?.setQuery(savedQuery, false)
        }

        return result
    }

    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        placeholder?.isVisible = false
        searchable?.onMenuItemActionExpand(item)
        return true
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        placeholder?.isVisible = true
        query = ""
        searchable?.setQuery("")
        searchable?.onMenuItemActionCollapse(item)
        onSearchCleared()
        return true
    }

    /** Passes the text on and offers the screen's suggestions for it. */
    override fun onQueryTextChange(query: String?): Boolean {
        this.query = query ?: ""
        val target = searchable ?: return false
        (searchView as? ArrayAdapterSearchView)?.let { view ->
            target.getSuggestions(this.query)?.filterNotNull()?.let { suggestions ->
                // The rows are the screen's suggestions for the query, shown as given: the filter keeps them all.
                view.adapter = object : ArrayAdapter<Any>(view.context, android.R.layout.simple_dropdown_item_1line, suggestions) {
                    override fun getFilter() = object : Filter() {
                        override fun performFiltering(constraint: CharSequence?) = FilterResults().apply { values = suggestions; count = suggestions.size }
                        override fun publishResults(constraint: CharSequence?, results: FilterResults?) = notifyDataSetChanged()
                    }
                }
            }
        }
        return target.onQueryTextChange(this.query)
    }

    override fun onQueryTextSubmit(query: String?): Boolean = submitQuery(query, true)

    override fun onSuggestionSelect(position: Int): Boolean = false

    override fun onSuggestionClick(position: Int): Boolean {
        val suggestion = (searchView as? ArrayAdapterSearchView)?.adapter?.getItem(position) ?: return false
        val target = searchable ?: return false
        when (target.getSuggestionAction(suggestion)) {
            Submit.SUGGESTION -> target.onSuggestionSelected(suggestion.toString())
            Submit.QUERY, Submit.QUERY_FROM_BUTTON -> searchView?.setQuery(query, true)
            Submit.NOTHING -> Unit
        }
        return true
    }

    companion object {
        /** Id of the search item when the menu does not name one. */
        const val MENU_ITEM_ID = 0x5ea4c
    }
}
