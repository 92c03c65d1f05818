package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.Endpoints
import com.dorderio.app.activity.PdfImportActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.getBrandKitFonts
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.hasAdvancedFonts
import com.dorderio.app.utilities.isCompanyUser
import com.dorderio.app.utilities.parseFontKey
import com.dorderio.app.utilities.styleWeightOf
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getGson
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.putString
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.info
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.nonAlphanumericRegex
import com.dorderio.core.util.pendingIntentFlags
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import org.json.JSONObject

suspend fun PdfImportService.syncFontsAndAttemptImportBody(
    prefs: SharedPreferences,

    url: String,
    presentFonts: List<String>,
    missingFonts: MutableList<String>,
    notEmbeddedFonts: MutableList<String>,
    params: FormBody.Builder,
    openSourceEquivalents: JSONObject,
    retryIntent: Intent,
    name: String,

    userId: String,
    userToken: String,
    userHash: String,
    folderId: Long,
    pageCount: Int,
    format: LayoutFormat,
    fallbackAfterAddFonts: Boolean,
    fallback: Boolean,
) {
    // Without advanced fonts, all rights count as confirmed, so only embedding decides whether the
    // real fonts can be kept.
    val confirmedAllRights = usagePrefs.getBoolean("prefsKeyHasAllFuturePdfFontsRights") || !hasAdvancedFonts
    val fontReplaceMap = JSONObject(prefs.getString("prefsKeyPdfFontReplaceMapForUrl_$url", "{}")!!)
    val unsafeFonts = presentFonts.filter { openSourceEquivalents.has(it) }.toMutableList()
    // Computed from the stored map before auto mapping runs, so fonts mapped in this call are
    // still sent to the back end to be added.
    val presentFontsMissingFromLibrary = presentFonts.filter { !fontReplaceMap.has(it) }

    autoMapFonts(missingFonts, fontReplaceMap)
    autoMapUnsafeFonts(unsafeFonts, fontReplaceMap)

    if (unsafeFonts.isNotEmpty()) {
        // The Google font list is fetched only when there are unsafe fonts to check against it.
        if (!repository.fetchGoogleFonts()) {
            // Unsafe fonts can't be matched against Google fonts without the font list
            Analytics.logEvent("Edit PDF fail", mapOf("error" to "google_fonts_inaccessible"))
            withContext(ioDispatcher) {
                notifyGoogleFontsInaccessible(this@syncFontsAndAttemptImportBody, retryIntent, url, name)
            }
            return
        }

        // Iterates over a copy so matched fonts can be removed from unsafeFonts during the loop
        // without a concurrent modification error.
        unsafeFonts.toMutableList().forEach { font ->
            val (family, style) = font.parseFontKey()
            val matchingGoogleFont = Fonts.brandKitFonts.firstOrNull {
                it.familyName.replace(nonAlphanumericRegex, "").equals(family, ignoreCase = true)
            }

            if (matchingGoogleFont != null) {
                val matchingStyle = matchingGoogleFont.closestStyleFor(
                    weight = style.styleWeightOf,
                    italic = style.contains("italic", true),
                    oblique = style.contains("obl", true)
                )
                unsafeFonts.remove(font)
                info("Auto mapped incorrectly designated unsafe font $font to Google font ${matchingGoogleFont.familyName} $matchingStyle")
            }
        }
    }

    // Unsafe fonts that no Google font matched are left out. Those that did match count as safe
    // fonts still to be added.
    val safeFontsMissingFromLibrary = presentFontsMissingFromLibrary - unsafeFonts.toSet()

    // An empty map is not written, so a map stored earlier for this URL is never overwritten with
    // "{}".
    if (fontReplaceMap.length() > 0)
        prefs.putString("prefsKeyPdfFontReplaceMapForUrl_$url", fontReplaceMap.toString())

    // The flag is written only when the outcome is known: either nothing is missing or unsafe, or
    // the user holds rights to every font and all of them are embedded.
    if ((missingFonts.isEmpty() && unsafeFonts.isEmpty()) || (confirmedAllRights && notEmbeddedFonts.isEmpty())) {
        // Remember whether the PDF can be imported with its real fonts
        prefs.putBoolean("prefsKeyPdfRealFontsForUrl_$url", missingFonts.isEmpty() && unsafeFonts.isEmpty())
    }

    // Once no unsafe fonts remain there is nothing left to swap. This clears the swap flag even if
    // it was set earlier.
    if (unsafeFonts.isEmpty())
        prefs.putBoolean("prefsKeyPdfSwappedFontsForUrl_$url", false)

    prefs.edit().putString("prefsKeyPdfUnsafeFontsForUrl_$url", getGson().toJson(unsafeFonts.toList(), object : TypeToken<List<String>>() {}.type)).apply()

    // A missing flag defaults to true, so automatic swapping happens only after an earlier pass
    // has stored false and every font is embedded.
    val autoSwap = !prefs.getBoolean("prefsKeyPdfRealFontsForUrl_$url", true) && notEmbeddedFonts.isEmpty()
    val swappedFonts = prefs.getBoolean("prefsKeyPdfSwappedFontsForUrl_$url")

    info("IMPORT fontReplaceMap: $fontReplaceMap")
    info("IMPORT missingFonts: ${missingFonts.joinToString()}")
    info("IMPORT unsafeFonts: ${unsafeFonts.joinToString()}")

    if (missingFonts.isEmpty() || autoSwap) {
        // The && binds tighter than ||. Unsafe fonts block submission only when not auto swapping,
        // while safe fonts missing from the library always need the check.
        val readyForSubmission = if (safeFontsMissingFromLibrary.isNotEmpty() || unsafeFonts.isNotEmpty() && !autoSwap) {
            // Swapped fonts are fine once every open source equivalent is in the brand kit
            swappedFonts && unsafeFonts.map { openSourceEquivalents.getJSONObject(it).getString("alt_name") }.all { altName ->
                getBrandKitFonts(BrandKitContext.USER_ASSETS)!!.any { it.fontFamily.equals(altName, ignoreCase = true) } ||
                    isCompanyUser && getBrandKitFonts(BrandKitContext.COMPANY_ASSETS)?.any { it.fontFamily.equals(altName, ignoreCase = true) } == true
            }
        } else true

        if (readyForSubmission) {
            prefs.putBoolean("prefsKeyPdfReadyForSubmissionForUrl_$url", true)

            withContext(ioDispatcher) {
                submitPdfWithFontLists(this@syncFontsAndAttemptImportBody, prefs, userId, userToken, userHash, name, url, folderId, pageCount, format, retryIntent, presentFonts, unsafeFonts)
            }
            // Submission ends this pass, so fonts are not also sent to addserverfonts.
            return
        }
    }

    // If either decision flag has never been stored, the user must pick replacements first. The
    // notification opens the import screen instead of adding fonts.
    if (!prefs.contains("prefsKeyPdfSwappedFontsForUrl_$url") || !prefs.contains("prefsKeyPdfRealFontsForUrl_$url")) {
        val error = when {
            notEmbeddedFonts.isNotEmpty() -> "non_embedded_fonts"
            unsafeFonts.isNotEmpty() -> "unsafe_fonts"
            else -> "missing_fonts"
        }

        Analytics.logEvent("Edit PDF WIP", mapOf("error" to error))

        val action = PendingIntent.getActivity(
            this,
            NotificationService.requestCodeFor(url),
            intentFor<PdfImportActivity>("item" to url),
            pendingIntentFlags()
        )

        withContext(ioDispatcher) {
            showReplaceFontsWip(this@syncFontsAndAttemptImportBody, url, name, action)
        }
        return
    }

    withContext(ioDispatcher) {
        showAddingFonts(this@syncFontsAndAttemptImportBody, url, name, fallbackAfterAddFonts)
    }

    // Ask the back end to add the fonts that are missing from the library
    val fontsJson = getGson().toJson(presentFontsMissingFromLibrary, object : TypeToken<List<String>>() {}.type)
    info("IMPORT addserverfonts, was_swapped=$swappedFonts: $fontsJson")
    // The library endpoint is passed along so the PDF service knows where to register the added
    // fonts.
    params.add("library_api", Endpoints.apiBaseUrl() + BrandKitAssetType.FONT.urlPath(false))
    params.add("fonts", fontsJson)
    params.add("was_swapped", if (swappedFonts) "y" else "n")

    val result = repository.request<JSONObject>("addserverfonts", params.build(), Endpoints.pdfServiceUrl(), true, MethodType.POST)

    withContext(defaultDispatcher) {
        handleAddServerFontsResult(
            this@syncFontsAndAttemptImportBody, url, result, name, fallbackAfterAddFonts, retryIntent, prefs,
            userId, userToken, userHash, folderId, pageCount, format, presentFonts, unsafeFonts, fallback
        )
    }
}
