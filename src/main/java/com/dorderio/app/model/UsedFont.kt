/*
 * Pairs a FontFamily with a chosen style and optional width, and logs a "Font used" analytics
 * event on creation when track is true. clone deep-copies the family and passes false for track,
 * so copies aren't logged again. Bold (weight at least 600), italic and display name are all
 * derived from the style string.
 */
package com.dorderio.app.model

import com.dorderio.app.MapHelper
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.fontStyleDisplayName
import com.dorderio.app.utilities.fontWeight
import com.dorderio.app.utilities.isItalicFontStyle

class UsedFont(
    val fontFamily: FontFamily, var style: String, var width: String? = null, val isFallback: Boolean = false,
    track: Boolean = true
) : Cloneable {

    init {
        if (track)
            @Suppress("UNCHECKED_CAST")
            Analytics.logEvent("Font used", MapHelper.createMap("familyName", fontFamily.familyName) as Map<String, String>)
    }

    public override fun clone() = UsedFont(fontFamily.clone(), style, width, isFallback, false)

    val displayName get() = style.fontStyleDisplayName(width)

    val isBold
        get() = style.fontWeight >= 600

    val isItalic
        get() = style.isItalicFontStyle
}
