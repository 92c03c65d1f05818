package com.dorderio.app.utilities

import android.graphics.Typeface
import android.os.Handler
import androidx.core.provider.FontsContractCompat
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.GoogleFont
import java.lang.ref.WeakReference

/**
 * Receives the result of an async font request; every outcome ends in exactly one call to
 * callback, with null when nothing could be loaded.
 */
class TypefaceRequestCallback(
        private val key: Pair<String, String>,
        private val callback: (Typeface?) -> Unit,
        private val handler: Handler,
        private val family: FontFamily
) : FontsContractCompat.FontRequestCallback() {

    override fun onTypefaceRequestFailed(reason: Int) {
        // When the provider or the font can't be found, load one of the family's files directly instead
        if (reason == FontsContractCompat.FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND ||
                reason == FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND) {
            // Takes "regular", then the first file listed; the cast assumes this
            // family is a GoogleFont.
            val ttfUrl = (family as GoogleFont).files.let { it["regular"] ?: it.values.firstOrNull() }
            if (ttfUrl != null) with(Fonts) { handler.fetchFontFile(ttfUrl, callback) } else callback(null)
        } else {
            callback(null)
        }
    }

    override fun onTypefaceRetrieved(typeface: Typeface) {
        // Cached weakly, so the typeface can still be collected when nothing else holds it.
        Fonts.typefaceCache[key] = WeakReference(typeface)
        callback(typeface)
    }
}
