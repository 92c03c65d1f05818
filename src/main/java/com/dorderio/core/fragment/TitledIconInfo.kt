/*
 * Icon-and-title description, given as resource ids or ready values; every member is nullable and
 * contentDescription defaults to null.
 */
package com.dorderio.core.fragment

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

interface TitledIconInfo {
    @get:DrawableRes
    val iconRes: Int?
    val icon: Drawable?
    val title: String?
    val contentDescription: String?
        get() = null
    @get:StringRes
    val titleRes: Int?

}
