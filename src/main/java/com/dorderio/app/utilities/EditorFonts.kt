package com.dorderio.app.utilities

import com.dorderio.app.model.FontFamily

/**
 * Font families offered in the design editor, brand kit families first (see [Fonts.getFonts]).
 */
object EditorFonts {

    val families: List<FontFamily> get() = Fonts.getFonts()
}
