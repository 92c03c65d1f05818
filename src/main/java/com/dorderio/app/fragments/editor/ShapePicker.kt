/*
 * Shows a picker of vector shapes, grouped by category, built from JSON path data. The shapes come
 * from a JSON file per category or, when the argument flag is set, through bus events. fetchItems
 * turns the selected category into categoryIndex, serves cached shapes when it can, and otherwise
 * starts a request. The reply goes through parseElements, which wraps each path in an SVG string,
 * and then through displayShapes, which caches the shapes and fills the list. With no category
 * selected, each category counts as one page, so scrolling loads them one after another.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Size
import com.dorderio.app.model.getRecyclerPaginationData
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.scheduleTask
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.toResourceId
import com.dorderio.core.util.debug
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.normalizedTitle
import com.dorderio.businesscards.R
import org.json.JSONArray
import org.json.JSONObject

class ShapePicker : ElementPicker() {
    companion object {
        val shapeCategories = listOf(
            "basic",
            "animal",
            "arrow",
            "dialog_balloon",
            "electronics",
            "flowchart",
            "game",
            "math",
            "misc",
            "music",
            "object",
            "symbol",
            "web"
        )
    }

    override val screen = Screen.SHAPE_PICKER
    override val categoryKey: String? = elementPicker.dropDown.shapeCategory.key

    /**
     * Signed-out users see a prompt to sign in instead of the plain no-results text.
     */
    override val emptyMessageRes get() =
        if (isSignedIn()) R.string.no_results
        else com.dorderio.businesscards.R.string.sign_in_to_gain_completely_free_access_to_hundreds_of_customizable_shapes

    /**
     * The list index of each element becomes its id. The size falls back from the element, to the
     * result object, to 300.
     */
    override fun parseElements(jaData: JSONArray, joResult: JSONObject?, isDataWrapped: Boolean): List<EditorElement> =
        (0 until jaData.length()).map { jaData.getJSONObject(it) }.mapIndexed { index, jsonObject ->
            val size = when {
                jsonObject.has("size") -> jsonObject.getDouble("size").toFloat()
                joResult?.has("size") == true -> joResult.getDouble("size").toFloat()
                else -> 300f
            }
            // For example, a size of 300 gives a padding of 15, so the viewBox is "0 0 330.0
            // 330.0" and the stroke width is 3.0.
            val padding = size / 20f

            val svgViewBox = "0 0 ${2 * padding + size} ${2 * padding + size}"
            val fillColor = "#F0EEFC"
            val strokeColor = "#6659E3"
            val strokeWidth = size / 100f
            val path = jsonObject.getString("path")

            val svg = """<svg xmlns='http://www.w3.org/2000/svg' width='100' height='100' viewBox='$svgViewBox'><path transform='translate($padding, $padding)' fill='$fillColor' stroke='$strokeColor' stroke-width='${strokeWidth}' stroke-dasharray='none' d='$path'></path></svg>"""
            debug("svg2: $svg")

            EditorElement(index.toString(), ElementType.shape).apply {
                svgString = svg
                svgPath = path
                this.fillColor = fillColor
                this.strokeColor = strokeColor
                this.strokeWidth = strokeWidth
                this.size = Size(size, size)
            }
        }

    // Pagination

    override val isPaginationEnabled get() = canPaginate && category.isEmpty()


    /**
     * Holds the category that was current when the last request went out. Replies that arrive
     * after the category has changed are dropped.
     */
    private var requestedQuery = ""

    // Index of the category being loaded, one less than its position in the category list
    private var categoryIndex = -1

    /**
     * When true, categories and shapes are asked for over the event bus and not loaded from the
     * asset files.
     */
    private var delegateShapeRequests = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        delegateShapeRequests = arguments?.getBoolean("argDelegateShapeRequests") == true
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        elementPicker.shapeList.set(recyclerView)
    }

    override fun onEventMainThread(event: BusEvent) {
        super.onEventMainThread(event)

        when (event.command) {
            "cmdProcessShapes" -> {
                // This drops a delegated reply if the user has switched category since the
                // request.
                if (requestedQuery == category)
                    displayShapes(parseElements(event.data as JSONArray).toMutableList())
            }
            "cmdGotShapeCategories" -> {
                @Suppress("UNCHECKED_CAST")
                val categories = event.data as MutableList<String>

                setCategories(categories)
            }
        }
    }

    override fun fetchInitialElements() {
        // In delegated mode the categories arrive later through cmdGotShapeCategories. Otherwise
        // each name is shown through its shapes_<name> string resource, or its normalized title
        // when there is no such resource.
        if (delegateShapeRequests) "cmdRequestShapeCategories".scheduleTask()
        else setCategories(shapeCategories.map { name ->
            val resId = "shapes_$name".toResourceId("string")

            if (resId != 0) getStringRes(resId) else name.normalizedTitle()
        })
    }

    override fun fetchItems(refresh: Boolean) {
        super.fetchItems(refresh)

        requestedQuery = category
        // Position 0 of categories is All, so the shape categories start at index 0 here.
        categoryIndex = categories.indexOf(category) - 1// Account for All category

        // Covers All and any name not in the list. Both clear the category, and the index becomes
        // 0 on refresh or the page after lastPage when loading more.
        if (categoryIndex < 0) {
            category = ""
            categoryIndex = if (refresh) 0 else getRecyclerPaginationData(this).lastPage + 1
        }

        if (!refresh) {
            if (category.isEmpty() && categories.isNotEmpty()) {
                // The cache key is the screen name plus the category's display name. A cached
                // non-empty page is shown at once and no request is made.
                Cache.searchResults["${screen.name}_${categories.getOrNull(categoryIndex + 1)}"]?.let { shapes ->
                    if (shapes.isNotEmpty()) {
                        displayShapes(shapes.toMutableList(), true)
                        return
                    }
                }
            }
        }

        if (delegateShapeRequests) {
            BusEvent("cmdRequestShapes", categoryIndex).postDelayed()
        } else {
            // categoryIndex indexes the fixed shapeCategories list, which runs parallel to
            // categories shifted by one.
            val endpoint = "assets/js/editor/modules/shapelib/${shapeCategories[categoryIndex]}.json"

            FirestarterK<JSONObject>(lifecycleScope, endpoint) { result ->
                if (requestedQuery == category && hasActiveView) {
                    val json = result.result

                    if (json != null && json.has("data")) {
                        val ja = json.getJSONArray("data")

                        displayShapes(parseElements(ja, json).toMutableList())
                    } else {
                        // If the reply has no data array, the list is emptied. An error is shown
                        // only when liftOnScroll is set.
                        if (liftOnScroll) showError()
                        clearItems()
                    }
                }
            }
        }
    }

    private fun displayShapes(shapes: MutableList<Licenseable>, fromCache: Boolean = false) {
        when {
            // Filtered results
            fromCache && category.isNotEmpty() ->
                setItems(shapes)
            // The order of the branches matters: cached filtered results skip the cache write, and
            // a filtered empty reply clears the list.
            shapes.isEmpty() && category.isNotEmpty() ->
                clearItems()
            shapes.isNotEmpty() && category.isNotEmpty() -> {
                Cache.searchResults[dataKey] = shapes
                updateDataAge()

                setItems(shapes)
            }

            // Unfiltered results
            shapes.isNotEmpty() -> {
                if (!fromCache) {
                    if (categoryIndex == 0)
                        // A fresh first page starts a new sequence, so the stale entries for each
                        // category are removed before caching again.
                        categories.forEach { Cache.searchResults.remove("${screen.name}_$it") }

                    // Cache the results of this category
                    categories.getOrNull(categoryIndex + 1)?.let { position ->
                        val key = "${screen.name}_$position"

                        Cache.searchResults[key] = shapes
                        updateDataAge(key)
                    }
                }

                // Allow the user to load the next category
                getRecyclerPaginationData(this@ShapePicker).apply {
                    lastPage = categoryIndex
                    // With All plus 13 categories, lastIndex is 13, so more pages remain until
                    // index 12, the last shape category, has loaded.
                    morePages = categoryIndex < categories.lastIndex - 1
                }

                if (categoryIndex == 0) {
                    Cache.searchResults[dataKey] = shapes
                    updateDataAge()

                    setItems(shapes)
                } else {
                    // Later pages are appended to the combined cache entry only if the first page
                    // created it, then added to the list.
                    Cache.searchResults[dataKey]?.let { Cache.searchResults[dataKey] = it + shapes }

                    addItems(shapes)
                }
            }
        }

        finishRefresh()
    }
}
