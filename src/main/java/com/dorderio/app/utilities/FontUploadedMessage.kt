/*
 * Reports a finished font upload: it may show a success message, then posts a delayed bus event
 * saying brand kit font items were updated.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.BusEvent
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.resolveColor
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.toast

fun showFontUploadedMessage(showSuccessMessage: Boolean, variants: List<Pair<String?, String?>>, font: BrandKitFont, context: Context) {
    if (showSuccessMessage) {
        // One variant names the family and its first source's display variant, joined by a space;
        // otherwise only the family is named.
        val message = if (variants.size == 1)
            getStringWithArgs(R.string.successfully_uploaded_s, font.family + ' ' + font.sources.first().variant.toDisplayName())
        else
            getStringWithArgs(R.string.successfully_uploaded_s, font.family)

        // Falls back to a toast when there is no toolbar activity or showMessage returns null.
        if (context.toolbarActivity()?.showMessage(message, backgroundColor = context.resolveColor(R.color.green)) == null) {
            context.toast(message)
        }
    }

    // Posted even when no message is shown.
    BusEvent("cmdBrandKitItemsUpdated", BrandKitAssetType.FONT).postDelayed()
}
