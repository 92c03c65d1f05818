package com.dorderio.app.fragments.editor

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Licenseable
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.businesscards.R
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.loadImage
import com.dorderio.core.util.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.net.URLEncoder

/**
 * Base of the editor's element pickers (backgrounds, shapes, stickers, text banners, MLS texts):
 * a list of elements, optionally filtered by a category picked in a drop-down header row, loaded
 * page by page from a search endpoint. A tap on an element hands it to the editor with the
 * "cmdElementSelected" event and closes the picker.
 */
abstract class ElementPicker : RecyclerScreenFragment<Licenseable>() {
    companion object {
        /** View type of the header row holding the category drop-down; the list's adapter keeps -1 to -4 for its own rows. */
        const val VIEW_TYPE_CATEGORIES = 3

        /** Elements requested per page. */
        const val PAGE_SIZE = 40
    }

    /** UI test key of the category drop-down. */
    open val categoryKey: String? = null

    /** UI test key of the search field. */
    open val searchFieldKey: String? = null

    /** Whether the elements are grouped in categories the user can pick from. */
    open val hasCategories: Boolean
        get() = true

    /** Whether more pages are requested while scrolling. */
    open val isPaginationEnabled: Boolean
        get() = canPaginate

    /** Further pages are only served to signed-in users. */
    val canPaginate: Boolean
        get() = isSignedIn()

    override val isPaginated: Boolean
        get() = isPaginationEnabled

    /** The selected category; empty for all categories. */
    var category = ""

    /** The search text; empty when not searching. */
    var searchQuery = ""

    /** Whether a search text is entered. */
    val isSearching: Boolean
        get() = searchQuery.isNotEmpty()

    /** Category names, the first entry standing for all categories. */
    val categories = ArrayList<String>()

    /** Restrictions the editor passed in "argRestrictions"; an absent key allows the function. */
    val restrictions: JSONObject by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getString("argRestrictions")?.let { JSONObject(it) } ?: JSONObject()
    }

    open val pageSize: Int
        get() = PAGE_SIZE

    /** Whether this is the sticker picker, which shows a header of its own. */
    open val isStickerPicker: Boolean
        get() = false

    /** Asks a signed-out user to sign in for more elements; empty for none. */
    open val signInMessage: String
        get() = ""

    /** Whether the next page is requested as soon as the end of the list shows. */
    open val fetchMoreAutomatically: Boolean
        get() = false

    /** Whether the elements can be searched by text. */
    open val supportsSearch: Boolean
        get() = false

    /** Whether a search is offered; by default when the elements can be searched. */
    open fun hasSearch(): Boolean = supportsSearch

    /** Whether the source has pages beyond those loaded. */
    open fun hasMorePages(): Boolean = hasMorePages

    /** Whether another page may be loaded now. */
    open fun canLoadMore(): Boolean = isPaginationEnabled && hasMorePages()

    /** Elements received so far for the current category and search. */
    private var loadedCount = 0

    private var hasMorePages = true

    /** The category header currently on screen. */
    private var categoryHolder: CategorySpinnerAndSearchViewHolder? = null

    /** Whether the restrictions allow [key]. */
    fun hasRestriction(key: String): Boolean = restrictions.optBoolean(key, true)

    /**
     * Turns the "data" array of a response into elements. [joResult] is the whole response and
     * [isDataWrapped] tells whether each entry carries its fields in a nested object.
     */
    abstract fun parseElements(jaData: JSONArray, joResult: JSONObject? = null, isDataWrapped: Boolean = false): List<EditorElement>

    /** Loads what the picker needs before its elements, by default the categories. */
    open fun fetchInitialElements() = fetchCategories()

    /** Loads the category names and passes them to [setCategories]. */
    open fun fetchCategories() = Unit

    /** Shows [names] in the drop-down, after an entry for all categories. */
    fun setCategories(names: List<String>) {
        categories.clear()
        if (names.isNotEmpty()) {
            categories.add(getString(R.string.all))
            categories.addAll(names)
        }
        if (view != null)
            recyclerView.adapter?.notifyDataSetChanged()
        categoryHolder?.bindCategories()
    }

    /** Reads the category names from the "name" field of each entry. */
    fun onCategoriesLoaded(jaCategories: JSONArray) {
        val names = ArrayList<String>()
        for (i in 0 until jaCategories.length())
            jaCategories.optJSONObject(i)?.optString("name")?.takeIf { it.isNotEmpty() }?.let { names.add(it) }
        setCategories(names)
    }

    /** Shows the category header while there are categories. */
    override val isHeaderShown: Boolean
        get() = hasCategories && categories.isNotEmpty()

    override val headerCount: Int
        get() = if (isHeaderShown) 1 else 0

    override fun getHeaderViewType(position: Int): Int = VIEW_TYPE_CATEGORIES

    /** The elements cached under the list's data key, as the pickers store them (ShapePicker.displayShapes). */
    override fun getItemsOrNull(): List<Licenseable>? = Cache.searchResults[dataKey]

    /** A picker opened again finds its elements cached but not its categories: it refreshes, which fetches them. */
    override fun needsRefresh(dataKey: String): Boolean = hasCategories && categories.isEmpty() || super.needsRefresh(dataKey)

    override fun getLayoutResId(viewType: Int): Int =
        if (viewType == VIEW_TYPE_CATEGORIES) R.layout.item_element_categories else R.layout.item_image

    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<Licenseable> =
        if (viewType == VIEW_TYPE_CATEGORIES) CategorySpinnerAndSearchViewHolder(v) else ElementViewHolder(v)

    /**
     * A refresh starts with the categories when they are still missing; the elements themselves
     * are requested by the subclass.
     */
    override fun fetchItems(refresh: Boolean) {
        if (refresh && hasCategories && categories.isEmpty())
            fetchInitialElements()
    }

    /**
     * Requests a page of elements from [endpoint], filtered by [where], the category and the
     * search text. A refresh replaces the list, otherwise the page is appended. A response that
     * arrives after the category changed is dropped.
     */
    fun fetchElements(refresh: Boolean, endpoint: String, where: String = "") {
        if (!refresh && !canLoadMore()) {
            setRefreshing(false)
            return
        }
        val requestedCategory = category
        val from = if (refresh) 0 else loadedCount
        val url = StringBuilder("$endpoint?from=$from&limit=$pageSize$where")
        if (requestedCategory.isNotEmpty())
            url.append("&where[category]=").append(URLEncoder.encode(requestedCategory, "utf-8"))
        if (searchQuery.isNotEmpty())
            url.append("&q=").append(URLEncoder.encode(searchQuery, "utf-8"))

        FirestarterK<JSONObject>(lifecycleScope, url.toString()) { response ->
            withContext(Dispatchers.Main) {
                if (requestedCategory != category || view == null) return@withContext
                val joResult = response.result
                val data = joResult?.optJSONArray("data")
                if (data == null) {
                    toast(R.string.error)
                } else {
                    val elements = parseElements(data, joResult, true)
                    loadedCount = from + data.length()
                    hasMorePages = data.length() >= pageSize
                    if (refresh)
                        setItems(elements)
                    else
                        add(elements)
                }
                setRefreshing(false)
            }
        }
    }

    /** Handles events from the editor; the pickers add their own commands. */
    open fun onEventMainThread(event: BusEvent) = Unit

    override fun onItemClick(v: View, position: Int) {
        items.getOrNull(position)?.let { onElementSelected(it, v, position) }
    }

    /** Closes the picker and hands [item] to the editor. */
    open fun onElementSelected(item: Licenseable, v: View, position: Int) {
        trackElementSelected(item)
        pressBack()
        BusEvent("cmdElementSelected", item).postDelayed()
    }

    fun trackElementSelected(item: Licenseable) {
        Analytics.logEvent(
            "Element selected",
            mapOf(
                "screen" to (screen?.name ?: javaClass.simpleName),
                "category" to category,
                "id" to ((item as? EditorElement)?.id ?: item.url.orEmpty())
            )
        )
    }

    /** Shows the thumbnail of an element. */
    open inner class ElementViewHolder(v: View) : BaseItemHolder(v) {
        val imageView: ImageView? = v.findViewById(R.id.ivImage)

        override fun bind(position: Int, item: Licenseable) {
            val view = imageView ?: return
            val url = item.thumbUrl ?: item.url
            if ((item as? EditorElement)?.svgString != null)
                lifecycleScope.launch(Dispatchers.Default) { bindSvgShape(item, position, WeakRefHolder(WeakReference(this@ElementViewHolder))) }
            else if (url != null)
                loadImage(url).into(view)
            else
                view.setImageDrawable(null)
        }
    }

    /** The header row: a drop-down of the categories and, where the layout has one, a search field. */
    inner class CategorySpinnerAndSearchViewHolder(v: View) : ItemHolder(v, false) {
        val spinner: Spinner? = v.findViewById(R.id.spCategories)
        val searchField: EditText? = v.findViewById(R.id.etSearch)

        init {
            // Same as TestKey.set: the key goes into the content description.
            categoryKey?.let { spinner?.contentDescription = it }
            searchFieldKey?.let { searchField?.contentDescription = it }
            spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Position 0 stands for all categories, kept as an empty string.
                    val selected = if (position > 0) categories.getOrNull(position).orEmpty() else ""
                    if (selected == category) return
                    category = selected
                    if (position > 0) {
                        searchQuery = ""
                        searchField?.text = null
                    }
                    loadedCount = 0
                    hasMorePages = true
                    refresh()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }

        override fun bind(position: Int, item: Licenseable) = Unit

        override fun onAttached() {
            categoryHolder = this
            bindCategories()
        }

        override fun onDetached() {
            if (categoryHolder == this) categoryHolder = null
        }

        fun bindCategories() {
            val spinner = spinner ?: return
            spinner.adapter = ArrayAdapter(spinner.context, R.layout.item_spinner, android.R.id.text1, categories)
                .apply { setDropDownViewResource(R.layout.item_spinner_dropdown) }
            spinner.setSelection(categories.indexOf(category).coerceAtLeast(0), false)
        }
    }
}
