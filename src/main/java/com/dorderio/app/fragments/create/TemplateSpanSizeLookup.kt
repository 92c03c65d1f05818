/*
 * Grid span lookup that makes text and section template items fill a whole row, while headers,
 * missing items and other types keep the base lookup's span.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.TemplateAssetType
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerSpanSizeLookup

class TemplateSpanSizeLookup(recycler: Recycler<*>) : RecyclerSpanSizeLookup(recycler) {
    override fun getSpanSize(position: Int): Int {
        // Without a recycler, every cell takes a single span.
        val recycler = recycler ?: return 1
        val dataPosition = recycler.getItemPosition(position)

        // Headers and positions without a backing item are checked first, so the view type is read
        // only for real data items.
        return if (recycler.items.getOrNull(dataPosition) == null || position < recycler.headerCount) {
            super.getSpanSize(position)
        } else when (recycler.getItemViewType(dataPosition)) {
            TemplateAssetType.TEXT.ordinal -> recycler.spanCount
            TemplateAssetType.SECTION.ordinal -> recycler.spanCount
            else -> super.getSpanSize(position)
        }
    }
}
