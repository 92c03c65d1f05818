/*
 * Base for pull-out tab pickers that carry a search box. It hands the box's views to
 * OnlineSearchBox and keeps the MLS search text and type. Bus events update that state: a new
 * search string is stored for the MLS screen, and a search-type choice on the current page changes
 * the hint and can post the search again. Page selection re-applies the screen, and page binding
 * copies the search state into the MLS page's arguments.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.TemplatePlaceholdersGroupType
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.hideSoftKeyboard
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.resourceIdentifier
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.trim
import com.dorderio.core.util.trimmedText
import com.dorderio.businesscards.R
import java.util.concurrent.CancellationException

abstract class PullOutSearchBoxPicker : PullOutTabsFragment(), OnlineSearchBox {
    override val selectedCount: Int
        get() = 1

    override fun canAddPage(): Boolean = true

    private val searchContainer = FragmentLazyView<View>(this, R.id.rlSearch, true)
    override val filterView: View? get() = searchContainer.value
    private val searchEditText = FragmentLazyView<EditText>(this, R.id.etOnlineSearch, true)
    override val searchField: EditText? get() = searchEditText.value
    private val settingsButton = FragmentLazyView<View>(this, R.id.bSearchSettings, true)
    override val searchOptionsView: View? get() = settingsButton.value
    private val clearButtonView = FragmentLazyView<View>(this, R.id.bClear, true)
    override val clearButton: View? get() = clearButtonView.value
    override val countView: TextView? get() = null
    override val liftView: View? get() = filterView

    /**
     * Non-MLS screens always take focus, while the MLS screen takes it only while no search text
     * is held.
     */
    override fun shouldFocusSearch(screen: ScreenDescriptor): Boolean =
        screen != Screen.MLS || searchText.isNullOrEmpty()

    /**
     * Null when currentPosition falls outside pages.
     */
    override val searchScreen: ScreenDescriptor? get() = pages.getOrNull(currentPosition)
    override val hostActivity: FragmentActivity? get() = activity
    /**
     * Both this OnlineSearchBox callback and onPageSelected go through applyScreen.
     */
    override fun updateForScreen(position: Int, screen: ScreenDescriptor, fragment: ScreenFragment?) = applyScreen(position, screen, fragment)

    override val layoutRes: Int
        get() = R.layout.fragment_pull_out_search_box

    /**
     * Used only for the MLS page: onPageFragmentBound copies these into its arguments, and
     * getHintStringId reads searchType.
     */
    var searchText: String? = null
    var searchType: String? = null

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)
        setupViews(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        searchType = savedInstanceState?.getString("argSearchType")
        searchText = savedInstanceState?.getString("text")
    }

    override fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdNewSearchString" -> {
                // The event's data names the target screen; without it, the current page is
                // assumed.
                val screenDescriptor = (event.data ?: pages[currentPosition])
                if (screenDescriptor == Screen.MLS) {
                    searchText = event.text?.trim()
                    // When the MLS query is cleared while the search bar is visible, the keyboard
                    // is hidden. searchField is forced non-null here.
                    if (filterView?.isVisible == true && searchText.isNullOrEmpty())
                        activity?.hideSoftKeyboard(searchField!!)
                }
                // Unlike the other commands, this one skips super and goes straight to
                // handleSearchEvent.
                handleSearchEvent(event)
            }
            "cmdSearchTypeSelected" -> {
                // The event's count is compared with the current page fragment's hash code, so
                // selections meant for any other page are ignored.
                if (event.count == pageFragments[currentPosition].hashCode()) {
                    searchType = event.text
                    searchField?.setHint(getHintStringId(currentPosition, pages[currentPosition]))
                    // With the flag set, the trimmed box text is posted again as a new search
                    // string for the current page's paging state. An empty string is posted if
                    // there is no field.
                    if (event.flag == true) {
                        BusEvent("cmdNewSearchString", searchField?.trimmedText() ?: "",
                            hashCode(), data = pageFragments[currentPosition]?.pagingState, flag = event.flag).post()
                    }
                }
            }
            else -> {
                super.onEventMainThread(event)
                handleSearchEvent(event)
            }
        }
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        applyScreen(position, pages[position], pageFragments[position])
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("argSearchType", searchType)
    }

    override fun getHintStringId(position: Int, screen: ScreenDescriptor): Int =
        if (screen == TemplatePlaceholdersGroupType.MLS.screen)
            /**
             * The resource name comes from the value of the selected type, or of the first
             * configured type when none is selected. Only the text after the last colon is kept,
             * with its dots removed, so "x:hint.mls" becomes "hintmls".
             */
            try {
                resourceIdentifier(currentCompany()!!.mlsSearchTypes!![searchType ?:
                    currentCompany()!!.mlsSearchTypes!!.keys.first()]!!.substringAfterLast(':').replace(".", ""),
                    "string"
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not swallowed. Any other failure falls back to
                // the default hint, for example when there is no company, no MLS types, an empty
                // map (first() throws) or a missing key.
                throw e
            } catch (t: Throwable) {
                super<OnlineSearchBox>.getHintStringId(position, screen)
            }
        else
            super<OnlineSearchBox>.getHintStringId(position, screen)

    override fun onPageFragmentBound(position: Int, page: ScreenDescriptor, pageFragment: ScreenFragment) {
        super.onPageFragmentBound(position, page, pageFragment)

        // Only the MLS page gets the search state, plus the external reference id copied from this
        // fragment's own arguments.
        if (page == Screen.MLS) {
            pageFragment.ensureArguments().apply {
                putString("text", searchText)
                putString("argSearchType", searchType)
                putString("argExternalReferenceId", arguments?.getString("argExternalReferenceId"))
            }
        }
    }
}
