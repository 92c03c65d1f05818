/*
 * Sets grid span sizes for a recycler of QR fields: image fields take one column, while headers,
 * other field types and positions with no item fill the whole row, and with no recycler every
 * position gets 1.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.viewmodel.qrcode.QrViewFieldType
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerSpanSizeLookup

class QrFieldSpanSizeLookup(recycler: Recycler<*>) : RecyclerSpanSizeLookup(recycler) {
    override fun getSpanSize(position: Int): Int = recycler?.run {
        val adjustedPosition = getItemPosition(position)
        items.getOrNull(adjustedPosition).let {
            when {
                // The header check uses the raw position, while the item and view type lookups use
                // the adjusted one.
                it == null || isPositionHeader(position) -> spanCount
                getItemViewType(adjustedPosition) == QrViewFieldType.IMAGE.ordinal -> 1
                else -> spanCount
            }
        }
    } ?: 1
}
