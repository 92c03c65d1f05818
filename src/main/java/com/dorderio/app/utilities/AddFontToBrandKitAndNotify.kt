/*
 * Hands a brand kit font add to a callback-style caller: it drops incomplete variant pairs, calls
 * Fonts.addFontToBrandKit and passes its result, or null, to the callback.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitFont

/**
 * If the add throws, the callback is not invoked.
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
    // Without a context nothing is added; variants missing their name or source are left out.
    if (context == null) null else Fonts.addFontToBrandKit(
        context,
        brandKitContext,
        family,
        variants.mapNotNull { (variant, source) -> if (variant != null && source != null) variant to source else null },
        ignoreVariant,
        alwaysAddNew,
        showSuccessMessage
    )
)
