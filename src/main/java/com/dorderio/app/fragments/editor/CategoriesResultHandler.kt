/*
 * Turns a category list response into names for the picker. Each array element's "name" value is
 * collected through fillFromJson and passed to setCategories. When the result is null, the picker
 * shows its empty state, but only if its liftOnScroll flag is set; otherwise nothing happens.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.fillFromJson
import com.dorderio.app.utilities.showEmptyState
import com.dorderio.core.util.optStringValue
import org.json.JSONArray
import org.json.JSONObject

private class CategoriesResultHandler(private val picker: OnlineElementPicker) : suspend (ApiResult<JSONArray>) -> Unit {

    companion object {
        fun JSONObject.extractName() = optStringValue("name")
    }

    override suspend fun invoke(result: ApiResult<JSONArray>) {
        val categoriesJson = result.result
        if (categoriesJson != null) {
            val categories = mutableListOf<String>()
            categoriesJson.fillFromJson(categories) { it.extractName() }
            picker.setCategories(categories)
        } else if (picker.liftOnScroll) {
            picker.showEmptyState()
        }
    }
}
