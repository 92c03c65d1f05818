/*
 * Decides what happens after an add-fonts request in a PDF import: the import is submitted,
 * retried through the fallback path, or ended with a failure. A response with a result updates
 * progress, checks that the user's font assets can be fetched, flags the URL as ready and submits.
 * A response without a result either re-runs the sync through syncFontsAndAttemptImport or falls
 * through to the status handling at the end.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.MapHelper
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.fragments.library.fetchAssets
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.utilities.Analytics
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.putBoolean
import com.dorderio.core.util.isNetworkAvailable
import org.json.JSONObject

internal suspend fun PdfImportService.attemptFontsImport(
    url: String,
    addFontsResponse: ApiResponse<JSONObject>,
    name: String,
    fallbackAfterAddFonts: Boolean,
    retryIntent: Intent, prefs: SharedPreferences, userId: String, userToken: String, userHash: String, folderId: Long, pageCount: Int,
    format: LayoutFormat?, presentFonts: List<String>, unsafeFonts: List<String>, fallback: Boolean
) {
    // Nothing is done when matchesActiveNotification reports a match for this URL.
    if (matchesActiveNotification(url)) return

    // A null result that isn't retried here (already in fallback, no network, or status below 500)
    // falls through to the status handling below.
    if (addFontsResponse.result == null) {
        // A server error while the connection works is retried through the fallback import
        if (!fallback && isNetworkAvailable() && addFontsResponse.status >= 500) {
            syncFontsAndAttemptImport(prefs, userId, userToken, userHash, name, url, folderId, pageCount, format, retryIntent, true, true)
            return
        }
    } else {
        showProgress(
            url,
            getStringWithArgs(R.string.checking_fonts_for_s, name),
            if (fallbackAfterAddFonts) 90 else 80
        )

        // If the font assets can't be fetched, the import stops before the URL is flagged ready or
        // submitted.
        if (!repository.fetchAssets(BrandKitContext.USER_ASSETS, BrandKitAssetType.FONT, this).isSuccess) {
            Analytics.logEvent(
                "Edit PDF fail",
                MapHelper.createMap("error", "asset_fonts_inaccessible")
            )

            showFailure(
                retryIntent,
                url,
                getStringWithArgs(R.string.failed_to_import_s, name),
                R.string.could_not_access_your_brand_kit
            )

            return
        }

        // The flag is keyed per URL, for example "prefsKeyPdfReadyForSubmissionForUrl_" followed
        // by the URL.
        prefs.putBoolean("prefsKeyPdfReadyForSubmissionForUrl_$url", true)
        submitPdfForImportFor(prefs, userId, userToken, userHash, name, url, folderId, pageCount, format, retryIntent, presentFonts, unsafeFonts)

        return
    }

    when (addFontsResponse.status) {
        // A 503 reaches this point only when the retry branch above was skipped, and it is handled
        // as a busy service rather than a failure.
        503 -> handleServiceBusyFor(retryIntent, url, name)
        else -> {
            Analytics.logEvent(
                "Edit PDF fail",
                MapHelper.createMap(
                    "error",
                    if (addFontsResponse.retryable)
                        "connection_error"
                    else
                        "http_${addFontsResponse.status}"
                )
            )

            showFailure(
                retryIntent,
                url,
                getStringWithArgs(R.string.failed_to_import_s, name),
                R.string.could_not_access_your_brand_kit
            )
        }
    }
}
