/*
 * Lists background choices for the editor and posts the chosen one on the event bus. onCreate
 * reads the background section of the restrictions, and if it holds an image list, builds fixed
 * entries that replace fetched data. Without that list, and with the background function
 * restriction granted, categories come from the category endpoint and items from the backgrounds
 * search, shaped by parseElements. setItems puts the basic options ahead of whatever items arrive.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Constants
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Licenseable
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.doNotAppendCredentials
import com.dorderio.app.utilities.insertPathSegment
import com.dorderio.app.utilities.mapObjectsTo
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.app.utilities.toastError
import com.dorderio.app.utilities.usesCustomRestrictions
import com.dorderio.core.util.elementKey
import com.dorderio.core.util.optStringValue
import org.json.JSONArray
import org.json.JSONObject

class BackgroundPicker : ElementPicker() {
    override val screen = Screen.BACKGROUND_PICKER
    override val categoryKey = imagePicker.dropDown.backgroundCategory.key
    /**
     * Set in onCreate; under custom restrictions a null value makes createBasicItems return no
     * basic options.
     */
    var config: JSONObject? = null
    /**
     * When non-null these are the only items shown, and hasCategories turns false.
     */
    var backgrounds: List<EditorElement>? = null

    override val hasCategories get() = backgrounds == null && hasRestriction("function_use_dorderio_background")
    override val isPaginationEnabled get() = hasCategories && canPaginate

    override fun parseElements(jaData: JSONArray, joResult: JSONObject?, isDataWrapped: Boolean): List<EditorElement> =
        (0 until jaData.length()).map { jaData.getJSONObject(it) }.map {
            EditorElement(it.getString("id"), ElementType.background).apply {
                dict = it
                url = it.getString("url")
                // Thumbnail is derived by a case-sensitive swap, so "a/b-web.jpg" becomes
                // "a/b-thumb.jpg"; a url without the marker keeps the same value.
                thumbUrl = url!!.replace("-web.", "-thumb.", ignoreCase = false)
            }
        }

    override fun onElementSelected(item: Licenseable, v: View, position: Int) {
        trackElementSelected(item)
        goBack()

        // Entries built in onCreate all share the id "background", so they are posted as a bare
        // url with the background type, while other items are posted whole.
        if ((item as? EditorElement)?.id == "background")
            BusEvent(
                "cmdElementSelected",
                item.url,
                type = RestrictedContentType.background
            ).post()
        else
            BusEvent("cmdElementSelected", item).post()
    }

    fun createBasicItems(): kotlin.collections.List<EditorElement> {
        val list = ArrayList<EditorElement>()
        // Under custom restrictions, a missing config or basic.color set to false yields an empty
        // list, with neither transparent nor color.
        if (usesCustomRestrictions()) {
            val basic = config ?: return list
            if (basic.optJSONObject("basic")?.optBoolean("color", true) == false)
                return list
        }
        val basic = config
        // Transparent is kept unless basic.image is explicitly false; for example
        // {"basic":{"image":false}} leaves only the color option.
        if (basic == null || basic.optJSONObject("basic")?.optBoolean("image", true) != false)
            list += EditorElement("id_transparent", ElementType.background)
        val colorOption = EditorElement("id_color", ElementType.background).apply {
            permissions = backgroundPermissions
        }
        list += colorOption
        return list
    }

    /**
     * The fixed list wins; otherwise the parent's items are used only when the restriction is
     * granted, else an empty list.
     */
    override fun getItemsOrNull(): List<Licenseable>? = backgrounds ?: if (hasRestriction("function_use_dorderio_background"))
        super.getItemsOrNull()
    else emptyList()

    override fun setItems(items: Collection<Licenseable>?) {
        // Basic options (transparent, color) always come before the fetched items
        super.setItems(items?.let { createBasicItems() + it })
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        imagePicker.imageList.backgrounds.set(recyclerView)
    }

    override fun fetchItems(refresh: Boolean) {
        if (hasCategories) {
            fetchElements(refresh, "api/search/backgrounds")
            super.fetchItems(refresh)
        } else {
            // Nothing is fetched here; reloading lets getItemsOrNull supply the fixed list or an
            // empty one.
            clearItems()
            reloadAndNotify()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        config = restrictions.optJSONObject(ElementType.background.elementKey)

        backgrounds = config?.optJSONObject("images")?.optJSONArray("list")?.let { a ->
            with(EditorElement) { a.stringList() }.map { url ->
                EditorElement("background", ElementType.background).apply {
                    this.url = url
                    // Only absolute urls get a thumbnail path; other urls leave thumbUrl unset.
                    if (url.startsWith("http"))
                        thumbUrl = url.insertPathSegment(
                            "/thumb/"
                        )
                }
            }
        }
    }

    override fun fetchInitialElements() {
        FirestarterK<JSONArray>(
            lifecycleScope,
            "api/search/category?type=background",
            method = MethodType.GET,
            env = Constants.apiUrl,
            doNotAppendCredentials = doNotAppendCredentials()
        ) {
            val data = it.result
            if (data != null) {
                val categories = ArrayList<String>()
                data.mapObjectsTo(categories) { category -> category.optStringValue("name") }
                setCategories(categories)
            } else if (liftOnScroll) {
                toastError()
            }
        }
    }
}
