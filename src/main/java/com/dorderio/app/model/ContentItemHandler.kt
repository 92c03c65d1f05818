package com.dorderio.app.model

import com.dorderio.core.base.NamedItem
import com.dorderio.core.fragment.TitledIconInfo

/**
 * Subtitle and title resource default to null, so implementers only need to supply the icon.
 */
interface ContentItemHandler : TitledIconInfo, NamedItem {
    override val iconRes: Int?

    val subtitle: String?
        get() = null

    override val titleRes: Int?
        get() = null

    /** The title derived from the name, as for every named item. */
    override val title: String
        get() = super<NamedItem>.title
}
