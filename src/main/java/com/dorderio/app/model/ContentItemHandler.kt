package com.dorderio.app.model

import com.dorderio.core.base.NamedItem
import com.dorderio.core.fragment.TitledIconInfo

/**
 * Subtitle and title resource default to null, so implementers only need to supply the icon.
 */
interface ContentItemHandler : TitledIconInfo, NamedItem {
    override val icon: Int?

    override val subtitle: String?
        get() = null

    override val titleResId: Int?
        get() = null
}
