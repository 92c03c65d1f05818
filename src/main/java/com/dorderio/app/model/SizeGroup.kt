/*
 * Groups page formats under an id; localizedName falls back to name when localizedNameId is 0.
 */
package com.dorderio.app.model

import com.dorderio.core.base.getStringRes

class SizeGroup(
        val id: String,
        private val name: String,
        private val localizedNameId: Int,
        val formats: List<PageFormat>
) {
    val localizedName: String
        get() = localizedNameId.takeIf { it != 0 }?.let { getStringRes(it) } ?: name
}
