/*
 * Interface with default behaviour that connects a search EditText, a clear button, an options
 * button, and filter and count views to the event bus. Typed text is posted as a
 * cmdNewSearchString event tagged with the box's hashCode, and handleSearchEvent applies such
 * events when they come from other boxes. applyScreen resets the hint, button visibility and count
 * whenever the host moves to another page. setupViews has to run first so the listeners are
 * attached.
 */
package com.dorderio.app.fragments.editor

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.view.postDelayed
import androidx.fragment.app.Fragment
import com.dorderio.app.Screen
import com.dorderio.app.fragments.create.SearchOptions
import com.dorderio.app.model.BusEvent
import com.dorderio.app.scheduleTask
import com.dorderio.app.utilities.hidesBrandKitFilter
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.getQuantityStringWithArgs
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.hideKeyboardForView
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.addOnTextChanged
import com.dorderio.core.util.normalizedText
import com.dorderio.core.util.onSearchAction
import com.dorderio.core.util.textOrNull

interface OnlineSearchBox {
    val hostActivity: Activity?
    val searchField: EditText?
    val filterView: View?
    val searchOptionsView: View?
    val clearButton: View?
    val countView: TextView?
        get() = null

    /** The screen the search applies to. */
    val searchScreen: ScreenDescriptor?

    fun shouldFocusSearch(screen: ScreenDescriptor): Boolean = true

    /**
     * Defaults to 1, which keeps countView hidden because updateCount shows it only for values
     * above 1.
     */
    val selectedCount: Int
        get() = 1

    /**
     * Picks the hint by screen: the two online pickers have their own strings, any screen whose
     * name contains DEVICE gets the folders-and-titles hint, and every other screen gets the
     * platform search string.
     */
    fun getHintStringId(position: Int, screen: ScreenDescriptor): Int =
            when {
                screen == Screen.ONLINE_PHOTO_PICKER -> R.string.search_online_images
                screen == Screen.ONLINE_ELEMENT_PICKER -> R.string.search_icons_and_vectors
                screen.name.contains("DEVICE") -> R.string.search_folders_and_titles
                else -> android.R.string.search_go
            }

    /**
     * Attaches each listener through a null-safe call, so a host may leave any of these views null
     * and that listener is simply not set.
     */
    fun setupViews(savedInstanceState: Bundle?) {
        searchField?.setOnFocusChangeListener { v, hasFocus -> hideKeyboardOnFocusLost(v, hasFocus) }
        searchField?.onSearchAction { postSearchString() }
        searchField?.addOnTextChanged { s, start, before, count ->
            updateClearButton(s, start, before, count)
        }
        searchOptionsView?.setOnClickListener {
            showSearchOptions(it)
        }
        clearButton?.setOnClickListener {
            clearSearch(it)
        }
    }

    private fun hideKeyboardOnFocusLost(view: View, hasFocus: Boolean) {
        if (!hasFocus) {
            view.hideKeyboard()
        }
    }

    private fun postSearchString() {
        val text = searchField?.textOrNull.orEmpty()

        // The hashCode goes in the count slot as a sender tag, so handleSearchEvent in this same
        // box can ignore its own event; an empty field is sent as an empty string.
        BusEvent("cmdNewSearchString", text, hashCode(), consumed = true).postDelayed()
    }

    private fun updateClearButton(s: CharSequence, start: Int, before: Int, count: Int) {
        clearButton?.visibility =
            if (s.length > 0)
                View.VISIBLE
            else
                View.GONE
    }

    private fun showSearchOptions(view: View) {
        scheduleTask("cmdShowSearchOptions")
    }

    private fun clearSearch(view: View) {
        searchField?.setText(null)
        view.visibility = View.GONE

        // The empty string tells the other boxes to clear their fields too.
        BusEvent("cmdNewSearchString", "", hashCode()).postDelayed()

        // On the online photo picker and MLS screens the keyboard and focus stay in place so the
        // user can type a new query at once.
        if (searchScreen != Screen.ONLINE_PHOTO_PICKER && searchScreen != Screen.MLS) {
            searchField?.hideKeyboardForView(this as? Fragment)
            searchField?.clearFocus()
        }
    }

    /** Applies search text sent by other search boxes; hosts call it from their event handler. */
    fun handleSearchEvent(event: BusEvent) {
        when {
            // Skips events this box posted itself, and calls setText only when the normalized
            // texts differ, so a field already showing the same text keeps its cursor position.
            event.command == "cmdNewSearchString" && event.count != hashCode() ->
                if (event.text.normalizedText != searchField?.textOrNull.normalizedText)
                    searchField?.setText(event.text)
        }
    }

    /** Updates the box for the page [screen] at [position]. */
    fun updateForScreen(position: Int, screen: ScreenDescriptor, fragment: ScreenFragment?) = applyScreen(position, screen, fragment)

    fun applyScreen(position: Int, screen: ScreenDescriptor, toCreate: ScreenFragment?) {
        // On the first page the count update is posted 10 ms later on countView; every other
        // position updates at once.
        if (position == 0) {
            countView?.postDelayed(10L) { updateCount() }
        } else {
            updateCount()
        }

        // When shouldFocusSearch returns true, which is the default, the keyboard is hidden and
        // the field loses focus.
        if (shouldFocusSearch(screen)) {
            searchField?.hideKeyboardForView(this as? Fragment)
            searchField?.clearFocus()
        }

        searchField?.setHint(getHintStringId(position, screen))

        // Uses the host's fragment when one is given; otherwise it creates one from the screen
        // only to test for SearchOptions. INVISIBLE keeps the button's space in the layout.
        searchOptionsView?.visibility =
            if ((toCreate ?: screen.create()) is SearchOptions || screen == Screen.MLS)
                View.VISIBLE
            else
                View.INVISIBLE

        // Applies the same rule as updateClearButton to whatever text the field holds now.
        clearButton?.visibility =
            if ((searchField?.textOrNull?.length ?: 0) > 0)
                View.VISIBLE
            else
                View.GONE

        // Because && binds tighter than ||, hidesBrandKitFilter affects only BRAND_KIT screens;
        // the other screens listed always show the filter.
        filterView?.visibility =
            if (screen == Screen.MLS ||
                screen == Screen.ONLINE_PHOTO_PICKER ||
                screen == Screen.ONLINE_ELEMENT_PICKER ||
                screen.name.contains("DEVICE") ||
                screen.name.contains("BRAND_KIT") && !hidesBrandKitFilter()
            )
                View.VISIBLE
            else
                View.GONE
    }

    private fun updateCount() {
        countView?.isVisible = selectedCount > 1

        countView?.text = getQuantityStringWithArgs(R.plurals.p_you_can_add_d_images, selectedCount)
    }
}
