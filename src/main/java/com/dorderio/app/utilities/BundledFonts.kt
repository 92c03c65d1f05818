package com.dorderio.app.utilities

import com.dorderio.app.model.FontFamily
import com.dorderio.businesscards.R

/**
 * The fonts that ship inside the app (res/font), so they are shown without a download.
 */
object BundledFonts {

    /** Family name to its styles and the font resources that hold them. */
    val fontResources: Map<String, Map<String, Int>> = mapOf(
        "Nunito" to mapOf(
            "Regular" to R.font.nunito,
            "Medium" to R.font.nunito_medium
        )
    )

    /** The families font lists put first: the bundled ones. */
    val priorityFonts: List<FontFamily> by lazy {
        fontResources.map { (family, styles) -> FontFamily(family).apply { this.styles = styles.mapValuesTo(mutableMapOf()) { it.key } } }
    }
}
