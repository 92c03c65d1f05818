package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitFont

/**
 * Suspends until the font is added, then passes the result, which may be null, to callback.
 */
suspend fun addFontToBrandKit(
    context: Context?,
    brandKitContext: BrandKitContext,
    family: String,
    variants: List<Pair<String?, String?>>,
    ignoreVariant: Boolean,
    alwaysAddNew: Boolean,
    showSuccessMessage: Boolean,
    callback: (BrandKitFont?) -> Unit
) = callback(
    Fonts.addFontToBrandKit(
        context,
        brandKitContext,
        family,
        variants,
        ignoreVariant,
        alwaysAddNew,
        showSuccessMessage
    )
)
