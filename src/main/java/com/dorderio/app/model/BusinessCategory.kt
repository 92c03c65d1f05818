/*
 * Category tree built by Gson, where each node holds optional subcategories. It gives a sort order
 * that puts the other category last, and finds the title path that leads to a node.
 */
package com.dorderio.app.model

import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.google.gson.annotations.SerializedName

class BusinessCategory(
        @SerializedName("alias") val alias: String?,
        @SerializedName("title") val title: String?,
        @SerializedName("category") private val category: MutableList<BusinessCategory>?
) {
    companion object {
        val OTHER = BusinessCategory("other", R.string.other.getStringRes(), null)

        /** Orders categories by title, ignoring case, with the other category last. */
        val comparator: Comparator<BusinessCategory> =
            compareBy<BusinessCategory> { it.alias == OTHER.alias }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.title.orEmpty() }
    }

    fun clearCategories() {
        category?.clear()
    }

    /**
     * A null list yields a fresh empty list, so adding to the result then does not change this
     * category.
     */
    fun getCategory() = category ?: arrayListOf<BusinessCategory>()

    /**
     * Depth-first search by reference equality. It returns "" when this node is directly in the
     * list, the parent titles joined with " > " when it is nested, and null when it is not found.
     * For example, this node under Food, then under Bakery, gives "Food > Bakery".
     */
    fun buildPath(categories: List<BusinessCategory> = Cache.brandKitGroups): String? {
        for (category in categories) {
            if (category == this)
                return ""

            val suffix = buildPath(category.getCategory())

            if (suffix != null)
                return "${category.title ?: R.string.error.getStringRes()}${if (suffix.isEmpty()) "" else " > $suffix"}"
        }

        return null
    }
}
