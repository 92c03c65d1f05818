/*
 * Lets the user pick a business category during account setup, from a list that can be searched by
 * title prefix and drilled into through subcategories. The subcategories list works as a stack:
 * the expand button pushes a category, back pops one, and notifyLayoutDone shows either the top of
 * the stack or the reloaded root list. Selected categories are kept as aliases in
 * selectedIndustries, seeded once from the cached company_industry details or restored from the
 * saved bundle, and they decide each row's layout and checked state. onSubmit sends the aliases
 * and, on success, logs them and moves to the employees screen.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.widget.Checkable
import android.widget.TextView
import androidx.core.text.htmlEncode
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.BusinessCategory
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.hideKeyboard
import com.dorderio.app.utilities.launchWithResult
import com.dorderio.app.utilities.showErrorDialog
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.colorToHexOpaque
import com.dorderio.core.base.defaultBackgroundColorOfView
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.textColorPrimary
import com.dorderio.core.base.textColorSecondary
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.error
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.getTextOrEmpty
import com.dorderio.core.util.isActive
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.parseHtml
import com.dorderio.core.util.setClearable
import com.dorderio.core.util.toEnumName
import com.dorderio.core.util.toJson
import com.google.android.material.color.MaterialColors

class SetupScreenBusiness : AccountSetupRecyclerScreen<BusinessCategory>() {
    companion object {
        /**
         * View type of a selected row; unselected rows use 0.
         */
        const val FLAG_ONE = 1

        const val DEBUG_FLAG = false

        /**
         * Bundle key under which the selected aliases are saved as JSON.
         */
        const val CATEGORIES_KEY = "CATEGORIES"
    }

    /**
     * Aliases of the chosen categories; a var because a restored bundle replaces the whole list.
     */
    private var selectedIndustries = mutableListOf<String>()
    /**
     * Stack of expanded categories whose last entry is the one shown; empty means the root list or
     * search results are shown.
     */
    private val subcategories = mutableListOf<BusinessCategory>()

    private val topHalf by FragmentLazyView<View?>(this, R.id.llTopHalf, true)
    private val description by FragmentLazyView<TextView>(this, R.id.tvDescription)
    private val expandedCategoryName by FragmentLazyView<TextView?>(this, R.id.tvExpandedCategoryName, true)
    private val searchField by FragmentLazyView<TextView>(this, R.id.etSearch)
    private val backButton by FragmentLazyView<View>(this, R.id.bBack)
    private val searchRow by FragmentLazyView<View?>(this, R.id.rlSearch, true)
    private val expandedCategory by FragmentLazyView<View?>(this, R.id.rlExpandedCategory, true)

    private var userType: UserType? = null
    /**
     * Row text colors, computed by the first ViewHolder and shared by all rows; 0 means not yet
     * computed.
     */
    private var selectedColor = 0
    private var unselectedColor = 0

    /**
     * Whether the selections are already in place, restored from a saved instance state or
     * merged from the account details.
     */
    private var restoringState = false

    /**
     * Back pops one level and is consumed while any level remains. When the last level is popped
     * and search text remains, the search results come back instead of the root list.
     */
    override fun onBackPressed(): Boolean {
        if (subcategories.isNotEmpty()) {
            if (subcategories.isNotEmpty())
                subcategories.removeAt(subcategories.lastIndex)

            if (subcategories.isEmpty() && searchField.getTextOrEmpty().length > 0)
                filterCategories(searchField.getTextOrEmpty())
            else
                notifyLayoutDone()

            return true
        }

        return super.onBackPressed()
    }

    /**
     * Empty text falls back to the current stack top or root list. Otherwise the stack is cleared
     * and the flat group list is narrowed to titles starting with the text, ignoring case, so
     * "res" matches "Restaurant". Non-empty text does nothing unless isSubscribed.
     */
    private fun filterCategories(text: String) {
        if (text.isEmpty()) {
            notifyLayoutDone()
        } else if (isSubscribed) {
            subcategories.clear()
            setItems(Cache.groupList.filter { cat ->
                cat.title?.startsWith(text, true) == true
            })
        }
    }

    override fun notifyLayoutDone() {
        if (subcategories.isEmpty()) {
            reloadItems()
        } else {
            // The header shows the deepest expanded category and the list shows its children.
            val category = subcategories.last()
            expandedCategoryName?.text = category.title
            setItems(category.getCategory())
        }
    }

    override fun getItemsOrNull(): List<BusinessCategory> {
        activity?.hideKeyboard()

        // The merge runs at most once per instance, and onCreate sets the flag up front when a
        // bundle exists, so a restored selection is not merged with the account details.
        if (!restoringState) {
            restoringState = true
            // Only aliases found in the flat group list are added; unknown ones are skipped. The
            // !! throws when Cache.details is null.
            Cache.details!!["company_industry"]?.let { industries ->
                industries.forEach { industry ->
                    selectedIndustries += Cache.groupList.find { it.alias == industry }?.alias ?: return@forEach
                }

                if (userType != UserType.CLIENTS) {
                    // Next is enabled later through runDelayed for non-clients; clients already
                    // have it enabled in onViewCreated2.
                    runDelayed {
                        setNextEnabled(selectedIndustries.isNotEmpty())
                    }
                }
            }
        }

        // Search text filters the flat group list the same way filterCategories does; without it
        // the root list is brandKitGroups.
        return searchField?.getTextOrEmpty().let {
            if (!it.isNullOrEmpty())
                Cache.groupList.filter { cat ->
                    cat.title?.startsWith(it, true) == true
                }
            else
                Cache.brandKitGroups
        }
    }

    override fun setItems(items: Collection<BusinessCategory>?) {
        // The search row and the expanded-category header are swapped depending on whether any
        // category is expanded.
        lifecycleScope.launchSafely {
            if (subcategories.isEmpty()) {
                searchRow?.visibility = View.VISIBLE
                expandedCategory?.visibility = View.GONE
            } else {
                searchRow?.visibility = View.GONE
                expandedCategory?.visibility = View.VISIBLE
            }
        }

        // The "other" entry is always added to the end of any list shown, including search results
        // (whose flat group list holds it already, so it is moved there) and subcategories. A null
        // list stays null.
        super.setItems(items?.minus(BusinessCategory.OTHER)?.plus(BusinessCategory.OTHER))
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // Padding is applied on the sides and bottom only, with no top padding.
        val horizontalPadding = 16.dpToPixelsInt

        recyclerView.setPadding(
            horizontalPadding,
            0,
            horizontalPadding,
            horizontalPadding
        )

        // Without a user type, onActivityCreated reports the error and leaves the screen, so the
        // rest of the view setup is skipped.
        if (userType == null) return

        // Joins the two prompt strings with a newline and parses the result as HTML.
        description.text = userType?.let {
            val yourBrand = getStringWithArgs(R.string.i_want_to_create_content_for_s, it.title)
            val businessQuestion = when (it) {
                UserType.NONPROFIT -> R.string.our_main_area_of_expertise_is
                else -> R.string.our_main_business_is
            }.let { said -> getStringRes(said) }

            "$yourBrand\n$businessQuestion".parseHtml()
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(CATEGORIES_KEY))
            // A saved list replaces the current one; a null parse result keeps it as is.
            selectedIndustries = savedInstanceState.getString(CATEGORIES_KEY).fromJson() ?: selectedIndustries

        // Clients may continue without a selection; everyone else needs at least one.
        setNextEnabled(userType == UserType.CLIENTS || selectedIndustries.isNotEmpty())

        searchField.addOnTextChangedListener { s, _, _, _ ->
            filterCategories(s.toString())
        }

        searchField.setClearable()

        backButton.setOnClickListener {
            pressBack()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (userType == null) {
            // The reported exception carries the stored details string from the usage prefs as its
            // message.
            val e = IllegalStateException(usagePrefs.getString("prefsKeyDetails"))
            error(e)

            activity?.showErrorDialog(exception = e)

            // Goes back when there is a back stack to return to; otherwise opens the user type
            // screen.
            if (isActive && parentFragmentManager.backStackEntryCount > 0)
                pressBack()
            else
                openScreen(Screen.SETUP_USER_TYPE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A restored instance takes its selection from the bundle in onViewCreated2.
        restoringState = savedInstanceState != null

        // The first value of dorderio_general_use is mapped to a UserType constant. A missing
        // value leaves userType null.
        userType = Cache.details?.get("dorderio_general_use")?.firstOrNull()?.let { UserType.valueOf(it.toEnumName()) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(CATEGORIES_KEY, selectedIndustries.toJson())
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // Selected rows get FLAG_ONE, which getLayoutResId maps to the selected layout, so a
        // change in selection needs notifyItemChanged to rebind a row with the other layout.
        return if (item.alias != null && item.alias in selectedIndustries) FLAG_ONE else 0
    }

    override fun getLayoutResId(viewType: Int): Int =
        if (viewType == FLAG_ONE)
            R.layout.item_business_category_selected
        else
            R.layout.item_business_category_unselected

    override fun onItemClick(v: View, position: Int) {
        val item = items[position]
        val alias = item.alias ?: return

        // remove returns true when the alias was selected, so a tap on a selected row deselects
        // it.
        val isSelect = selectedIndustries.remove(alias).not()

        if (isSelect) {
            // Selecting is single-choice: the previously selected items shown in the list are
            // collected before clearing so their rows can be redrawn unselected. Example: with [a]
            // selected, tapping b leaves [b] and refreshes rows a and b.
            val unselected = selectedIndustries.map { id ->
                items.find { it.alias == id }
            }.filterNotNull()

            selectedIndustries.clear()
            selectedIndustries += alias

            for (group in unselected) {
                notifyItemChanged(group)
            }
        }

        notifyItemChanged(position)
        // Next stays enabled only while something is selected, including for clients.
        setNextEnabled(selectedIndustries.isNotEmpty())
    }

    override val screen = Screen.SETUP_BUSINESS

    override val isPro: Boolean
        get() = false

    override fun onSubmit() {
        if (isSubscribed) {
            setMainProgressVisibility(View.VISIBLE)

            // Sends one company_industry pair per selected alias; on error the progress is hidden
            // and the handler returns true.
            activity?.launchWithResult(
                    *selectedIndustries.map { "company_industry" to it }.toTypedArray(),
                    onError = {
                        setMainProgressVisibility(View.GONE)
                        true
                    }
            ) {
                // On success one analytics event is logged per alias before the employees screen
                // opens.
                for (industryAlias in selectedIndustries)
                    Analytics.logEvent(
                            "company_industry",
                            mapOf("value" to industryAlias)
                    )

                openScreen(Screen.SETUP_EMPLOYEES)
            }
        }
    }

    inner class ViewHolder(v: View) : BaseItemHolder(v) {
        private val nameView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvName) }
        private val expandButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.bExpand) }

        init {
            // Both colors come from the first row's background blended with the primary and
            // secondary text colors.
            if (selectedColor == 0 || unselectedColor == 0) {
                val background = v.defaultBackgroundColorOfView
                selectedColor = MaterialColors.layer(background, v.context.textColorPrimary, 1F)
                unselectedColor = MaterialColors.layer(background, v.context.textColorSecondary, 1F)
            }

            // Expand pushes this row's category onto the stack and shows its children.
            onClick(expandButton) { position ->
                subcategories.add(items[position])
                notifyLayoutDone()
            }
        }

        /** Makes [button] call [action] with the position of this row's category. */
        private fun onClick(button: View, action: (Int) -> Unit) =
            button.setOnClickListener { itemPosition?.let(action) }

        override fun bind(position: Int, item: BusinessCategory) {
            val selected = item.alias != null && item.alias in selectedIndustries

            val checkableView = getCheckableView()
            checkableView?.isChecked = selected

            val searchText = searchField.getTextOrEmpty()

            // Search results show the category path above the title, in the selected or unselected
            // color. The path and title are HTML-escaped before parsing so their text is not read
            // as markup.
            nameView.text = if (subcategories.isNotEmpty() || searchText.isEmpty()) {
                item.title
            } else {
                val fullPath = item.buildPath()

                if (fullPath.isNullOrEmpty()) {
                    item.title
                } else {
                    val color = (if (selected) selectedColor else unselectedColor).colorToHexOpaque()
                    val arrowPath = fullPath.htmlEncode()
                    val category = item.title?.htmlEncode()

                    "<font color='$color'>$arrowPath</font><br/>$category".parseHtml()
                }
            }
            // Categories with no children get no expand button.
            expandButton.visibility = if (item.getCategory().isEmpty()) View.GONE else View.VISIBLE
        }

        fun getCheckableView(): Checkable? = nameView as? Checkable
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerScreenFragment<BusinessCategory>.BaseItemHolder =
        ViewHolder(v)

    override val isFullyVisible: Boolean
        get() = false

    override val layoutRes: Int
        get() = R.layout.fragment_setup_business

    override val liftView: View?
        get() = topHalf

    fun hasItemsLoaded() = true

    override fun setRefreshing(show: Boolean) {
        super.setRefreshing(show)

        // The main progress indicator mirrors the refresh state.
        setMainProgressVisibility(if (show) View.VISIBLE else View.GONE)
    }
}
