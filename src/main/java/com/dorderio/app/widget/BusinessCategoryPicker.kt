/*
 * Shows a sheet listing business categories that the user can search by title or drill into level
 * by level, and posts the chosen one on the event bus. The expandedCategories stack decides what
 * is listed: when it is empty, the list holds the top-level groups or search results; otherwise it
 * holds the children of the last entry. Expand buttons push onto the stack, the back button pops
 * from it, and non-empty search text clears it. Each change goes through notifyLayoutDone or
 * setItems, which also swaps the search bar for the expanded-category header.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.BusinessCategory
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.loadBusinessCategories
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerDialogFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.launchMain
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.setupClearButton
import com.dorderio.core.util.trimmedText
import kotlin.LazyThreadSafetyMode
import kotlin.lazy

class BusinessCategoryPicker : RecyclerDialogFragment<BusinessCategory>() {
    override val name = "Business Category Picker"

    override val screenType = DialogScreenFragment.Type.SHEET

    // Categories the user has expanded, the last one is the one currently shown
    private val expandedCategories = mutableListOf<BusinessCategory>()
    
    private val closeButton by FragmentLazyView<View>(this, R.id.bClose)
    private val backButton by FragmentLazyView<View>(this, R.id.bBack)

    private val expandedCategoryView by FragmentLazyView<View>(this, R.id.rlExpandedCategory)
    private val expandedCategoryName by FragmentLazyView<TextView>(this, R.id.tvExpandedCategoryName)
    private val searchView by FragmentLazyView<View>(this, R.id.rlSearch)
    /**
     * Typed nullable, so every use below goes through a null-safe call.
     */
    private val searchField by FragmentLazyView<TextView?>(this, R.id.etSearch, true)

    /**
     * Empty text falls back to notifyLayoutDone and leaves the stack as it is. Any other text
     * drops the drill-down and lists every cached group whose title contains the text, ignoring
     * case, so "caf" matches "Cafe".
     */
    private fun filterItems(text: String) {
        if (text.isEmpty()) {
            notifyLayoutDone()
        } else {
            expandedCategories.clear()

            setItems(
                Cache.groupList.filter {
                    it.title?.contains(text, true) == true
                }
            )
        }
    }

    override fun createViewHolder(v: View, viewType: Int): ItemViewHolder {
        return ViewHolder(v)
    }

    inner class ViewHolder(v: View) : ItemViewHolder(v) {
        private val nameView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvName) }
        private val breadcrumbsView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvBreadcrumbs) }
        private val expandButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.bExpand) }

        init {
            // The callback receives the adapter position; pushing that item and calling
            // notifyLayoutDone lists its subcategories under its name.
            onItemClick(expandButton) {
                expandedCategories.add(items[it])
                notifyLayoutDone()
            }
        }

        override fun bind(position: Int, item: BusinessCategory) {
            nameView.text = item.title

            // An empty stack means top-level or search results are shown. Breadcrumbs appear only
            // for search results, and stay hidden when the built path trims to nothing.
            val showingSearchResults = expandedCategories.isEmpty()
            val searchText = searchField?.trimmedText

            if (showingSearchResults && searchField != null && !searchText.isNullOrEmpty()) {
                breadcrumbsView.text = item.buildPath()
                breadcrumbsView.isVisible = breadcrumbsView.trimmedText.isNotEmpty()
            } else {
                breadcrumbsView.isVisible = false
            }

            // Only categories that have subcategories offer an expand button.
            expandButton.isVisible = item.getCategory().isNotEmpty()
        }
    }

    /**
     * With an empty stack the list is refreshed; otherwise the header shows the deepest expanded
     * category and the list shows its children.
     */
    override fun notifyLayoutDone() {
        if (expandedCategories.isEmpty()) {
            refreshItems()
        } else {
            val last = expandedCategories.last()

            expandedCategoryName.text = last.title

            setItems(last.getCategory())
        }
    }

    override fun getItemsOrNull(): List<BusinessCategory> {
        // Called before Cache is read below.
        activity?.loadBusinessCategories()
        val searchText = searchField?.trimmedText

        // This uses the same case-insensitive title match as filterItems, so a refresh while text
        // is entered keeps showing the search results.
        return if (searchText.isNullOrEmpty()) Cache.brandKitGroups
            else Cache.groupList.filterTo(mutableListOf()) { it.title?.contains(searchText, true) == true }
    }

    override fun setItems(items: Collection<BusinessCategory>?) {
        // The header swap is launched on the main scope, while the list itself is updated straight
        // away.
        lifecycleScope.launchMain {
            if (expandedCategories.isEmpty()) {
                searchView.isVisible = true
                expandedCategoryView.isVisible = false
            } else {
                searchView.isVisible = false
                expandedCategoryView.isVisible = true
            }
        }

        // minus removes the first BusinessCategory.OTHER entry; a null collection stays null.
        super.setItems(items?.minus(BusinessCategory.OTHER))
    }

    override fun getLayoutResId(viewType: Int) = R.layout.item_business_category

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Keeps the keyboard closed when the sheet opens, even though it has a search field.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        
        searchField?.onTextChanged { s, _, _, _ ->
            filterItems(s.toString())
        }

        searchField?.setupClearButton()

        closeButton.setOnClickListener {
            dismiss()
        }

        backButton.setOnClickListener {
            if (expandedCategories.isNotEmpty()) {
                // With the stack [A, B], back leaves [A] and lists A's children. With [A] and
                // search text "caf", it leaves [] and re-runs the search instead of showing the
                // top level.
                expandedCategories.removeAt(expandedCategories.lastIndex)

                if (expandedCategories.isEmpty()) {
                    searchField?.trimmedText?.takeIf { it.isNotEmpty() }?.let {
                        filterItems(it)
                        return@setOnClickListener
                    }
                }

                notifyLayoutDone()
            }
        }
    }

    override fun onItemClick(v: View, position: Int) {
        // The selection is posted as a delayed bus event, then the sheet closes.
        BusEvent("cmdCategorySelected", items[position]).postDelayed()
        dismiss()
    }

    override fun getDialogLayoutResId() = R.layout.dialog_business_category_picker

    override val isPro: Boolean = false
    fun isCancelableOnTouchOutside() = true
}
