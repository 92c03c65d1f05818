/*
 * Turns a screen into a SearchView query listener and action-expand listener. Implementers supply
 * query and setQuery and handle submission. The defaults save and restore the query under
 * QUERY_KEY, fan a query out to pager children and match text against it. setQuery is the write
 * path these defaults use for restore, host clearing and searchPager.
 */
package com.dorderio.core.util

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import app.ui.TextMatcher

interface Searchable : SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {
  /**
   * Clears and submits an empty query in the [Search] host of this [Fragment] (its activity or the nearest parent fragment).
   * Without such a host the query of this [Searchable] is cleared directly and false is returned.
   */
  fun Fragment.clearQueryInHost(): Boolean =
    (activity as? Search ?: generateSequence(parentFragment) { it.parentFragment }
      .mapNotNull { it as? Search }
      .firstOrNull()
    )?.run {
      searchView?.setQuery("", true)
      true
    } ?: setQuery("").let { false }
  val query: String
  fun setQuery(query: String)
  fun saveState(outState: Bundle) {
    outState.putString(QUERY_KEY, query)
  }
  fun Bundle?.restoreState(savedInstanceState: Bundle?) {
    // The explicit savedInstanceState wins over the receiver bundle. With neither bundle, or with
    // no QUERY_KEY entry, the query becomes empty.
    setQuery((savedInstanceState ?: this)?.getString(QUERY_KEY, "") ?: "")
  }
  fun onSuggestionSelected(suggestion: String) { }
  fun getSuggestionAction(suggestion: Any): Search.Submit = Search.Submit.SUGGESTION
  fun getIsIconified() = false
  fun getSearchDelay() = 200L
  fun getSuggestions(query: String): List<Any?>? = null
  fun getResults(query: String): Array<Any?>? = null
  fun getIsFocusable() = true
  /**
   * Stores the query even when the pager is inactive. If the pager is active, it submits the query
   * to each child at positions 0 until count that is an active Searchable. It always returns true.
   */
  fun PagerScreenFragment.searchPager(
    query: String,
    notifyDataSetChanged: Boolean = false
  ): Boolean {
    this@Searchable.setQuery(query)
    if (isActive) {
      if (notifyDataSetChanged)
        notifyDataSetChanged(true)
      (0 until count)
        .map { fragments[it] as ScreenFragment? }
        .filter { it?.isActive == true && it is Searchable }
        .forEach {
          (it as Searchable).onQueryTextSubmit(query)
        }
    }

    return true
  }
  override fun onMenuItemActionCollapse(item: MenuItem) = true
  override fun onMenuItemActionExpand(item: MenuItem) = true
  override fun onQueryTextChange(newText: String) = false
  override fun onQueryTextSubmit(query: String): Boolean
  fun submitQuery(query: String) = onQueryTextSubmit(query)

  infix fun String.matchesQuery(query: String) = TextMatcher.matchesQuery(this, query, false)
  /**
   * Re-reads query on each access, so it always matches against the latest setQuery value.
   */
  val String.matchesCurrentQuery get() = this matchesQuery query

  companion object {
    /**
     * Bundle key shared by saveState and restoreState; changing it loses any query saved under the
     * old key.
     */
    const val QUERY_KEY = "search_query"
  }
}
