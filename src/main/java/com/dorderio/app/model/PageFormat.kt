/*
 * Describes a page format with its size, unit and optional format string id.
 */
package com.dorderio.app.model

import com.dorderio.core.base.getStringRes

class PageFormat(
        val id: String,
        val name: String,
        private val localizedNameId: Int,
        val size: Size,
        val unit: String,
        val inCustom: Boolean,
        val formatStringId: String?
) {
    /**
     * A localizedNameId of 0 means there is no string resource, so name is used instead.
     */
    val localizedName: String
        get() = localizedNameId.takeIf { it != 0 }?.let { getStringRes(it) } ?: name
}
