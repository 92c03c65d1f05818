/*
 * Runs the import as a chain of suspending steps. First, handleUploadedPdf builds a project and,
 * through proceedWithUploadedPdf, reaches proceedIfBelowLimitsFor. That step checks the limits and
 * credentials and then calls syncFontsAndAttemptImport. This function sends the "checkfonts"
 * request and passes the font lists to syncFontsAndAttemptImportBody. The body either goes
 * straight to retrySyncedImport, shows a notification asking the user about fonts, or sends
 * "addserverfonts" and continues in attemptFontsImport. Shared state lives in SharedPreferences
 * keys suffixed with the PDF url: the font replace map, the real-fonts, swapped-fonts,
 * unsafe-fonts and ready flags, and the stored project.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.RectF
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.PdfImportActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.getBrandKitFonts
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.getToken
import com.dorderio.app.utilities.hasAdvancedFonts
import com.dorderio.app.utilities.isCompanyUser
import com.dorderio.app.utilities.newJsonObject
import com.dorderio.app.utilities.parseFontKey
import com.dorderio.app.utilities.styleWeightOf
import com.dorderio.app.utilities.toJsonRequestBody
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.app.utilities.userHash
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getGson
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.putString
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.info
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchTask
import com.dorderio.core.util.nonAlphanumericRegex
import com.dorderio.core.util.pendingIntentFlags
import com.google.gson.reflect.TypeToken
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import org.json.JSONObject

/**
 * Imports a PDF into an editable design: the PDF is uploaded ([PdfUploadService]), the PDF service
 * checks its fonts, missing fonts are added to the library, a design is made for it on the server
 * and the PDF service is asked to import the PDF into that design. Started by
 * [ScheduledImport][com.dorderio.app.utilities.ScheduledImport], the conversion for editing and
 * [PdfImportActivity][com.dorderio.app.activity.PdfImportActivity] ("item" = path or url, or the
 * data uri).
 */
class PdfImportService : PdfUploadService(
    "prefsKeyPdfImportStatus",
    "cmdPdfImportProgress",
    "cmdPdfImportSuccess",
    "cmdPdfImportFail"
) {
    override val loggingEnabled: Boolean = true
    /**
     * The same key is handed to exceedsPdfLimits when the page and size limits are checked.
     */
    override val statusPrefsKey: String = "Import PDF"

    /**
     * This is a getter, so each use reads whatever Dorderio.repository holds at that moment.
     */
    val repository: Repository get() = Dorderio.repository

    override fun handleUploadedPdf(url: String, path: String, name: String, pageCount: Int, intent: Intent, retryIntent: Intent?) {
        // The project is built before launching, and the same instance is used both as the project
        // and as the original project further down.
        val project = Project.createProjectFromUrl(url, userPrefs(), name, path)
        scope.launchTask {
            // The retry intent falls back to the intent that started this upload.
            proceedWithUploadedPdf(pageCount, url, path, userPrefs(), userId.toString(), getToken(), userHash, name, project, retryIntent ?: intent)
        }
    }

    /**
     * Goes on with the import of the uploaded PDF at [url] unless it is over the page or size limits of the
     * account, in the format of its first page and the folder chosen for its [path].
     */
    suspend fun proceedIfBelowLimitsFor(
        pageCount: Int, url: String, path: String, prefs: SharedPreferences, userId: String?, userToken: String?,
        userHash: String?, name: String, project: Project, retryIntent: Intent, originalProject: Project
    ) {
        // The project's own file path wins; the uploaded path is used only when that path is
        // empty.
        val file = File(originalProject.filePath.ifEmpty { path })
        // When the limits are exceeded, nothing more happens here.
        if (exceedsPdfLimits(true, pageCount, url, file, statusPrefsKey)) return
        // All three credentials must be non-empty, because the form bodies of the later requests
        // send each of them.
        if (userId.isNullOrEmpty() || userToken.isNullOrEmpty() || userHash.isNullOrEmpty()) {
            showFailure(retryIntent, url, getStringWithArgs(R.string.failed_to_import_s, name))
            return
        }
        val defaults = com.dorderio.app.utilities.defaultPrefs()
        // The folder chosen for this path takes priority over the project's own folder.
        val folderId = defaults.getLong("prefsKeyPdfFolderIdForPath_$path", project.folderId)
        // The file is opened only when the project carries no layout format. Reading the PDF
        // happens on the IO dispatcher.
        val format = project.layoutFormat ?: withContext(ioDispatcher) { pageFormatOf(file, project.password) }
        // This first attempt passes false for both fallback flags.
        syncFontsAndAttemptImport(defaults, userId, userToken, userHash, name, url, folderId, pageCount, format, retryIntent, false, false)
    }

    /** A format of the size of the first page of [file] (in points), for a design of the PDF's own size. */
    private fun pageFormatOf(file: File, password: String): LayoutFormat = LayoutFormat().apply {
        // use closes the document after reading. Only page 0's media box is read, so pages of
        // other sizes do not affect the format.
        val box = PDDocument.load(file, password).use { it.getPage(0).mediaBox }
        width = box.width
        height = box.height
        // The "custom" key together with point units matches the custom_format that
        // submitPdfForImportFor sends.
        unit = "pt"
        key = "custom"
    }

    /**
     * Asks the PDF service which fonts the PDF at [url] uses (present, missing from the service, not embedded, and
     * those not free to use with their open source equivalents), then goes on with those lists.
     */
    suspend fun syncFontsAndAttemptImport(
        prefs: SharedPreferences, userId: String, userToken: String, userHash: String, name: String, url: String,
        folderId: Long, pageCount: Int, format: LayoutFormat?, retryIntent: Intent,
        fallbackAfterAddFonts: Boolean, fallback: Boolean
    ) {
        // The notification is shown before the request, so the user sees progress while the
        // service inspects the fonts.
        buildCheckingFontsNotification(url, name, fallbackAfterAddFonts)
        val params = credentials(userId, userToken, userHash).add("url", url)
        // Credentials and url already travel in the form body, which is why appending credentials
        // is turned off.
        val result = repository.request<JSONObject>("checkfonts", params.build(), AppConfig.gilesUrl, MethodType.POST, doNotAppendCredentials = true)
        val fonts = result.result
        // A null result ends the import. A 503 is treated as a busy service. Other failures log
        // either a connection error, when the result is retryable, or the status (for example 404
        // gives "check_fonts_http_404"), and then show a failure.
        if (fonts == null) {
            if (result.status == 503) handleServiceBusyFor(retryIntent, url, name)
            else {
                Analytics.logEvent("Edit PDF fail", mapOf("error" to if (result.retryable) "check_fonts_connection_error" else "check_fonts_http_${result.status}"))
                showFailure(retryIntent, url, getStringWithArgs(R.string.failed_to_import_s, name))
            }
            return
        }
        // A fresh builder with the same credentials and url is passed in, and the body adds the
        // fields for addserverfonts to it. Both font lists are made mutable because the body
        // removes entries from them. format must not be null here, or !! throws.
        syncFontsAndAttemptImportBody(
            prefs, url, fonts.strings("present_fonts"), fonts.strings("missing_fonts").toMutableList(),
            fonts.strings("not_embedded_fonts").toMutableList(), credentials(userId, userToken, userHash).add("url", url),
            fonts.optJSONObject("open_source_equivalents") ?: JSONObject(), retryIntent, name,
            userId, userToken, userHash, folderId, pageCount, format!!, fallbackAfterAddFonts, fallback
        )
    }

    /** Makes the design the PDF at [url] is imported into, named [name], in [folderId] (0: none). */
    fun submitPdfForImportFor(
        prefs: SharedPreferences, userId: String, userToken: String, userHash: String, name: String, url: String,
        folderId: Long, pageCount: Int, format: LayoutFormat?, retryIntent: Intent,
        presentFonts: List<String>, unsafeFonts: List<String?>
    ) {
        // Callers must pass a format; a null format throws at this point.
        val format = format!!
        // For example, the name "Flyer" with a 612 by 792 pt format gives
        // {"name":"Flyer","custom_format":{"width":612.0,"height":792.0,"unit":"pt"}}.
        val body = newJsonObject().put("name", name)
            .put("custom_format", newJsonObject().put("width", format.width.toDouble()).put("height", format.height.toDouble()).put("unit", format.unit))
        // A folderId of 0 means no folder, so the key is left out.
        if (folderId != 0L) body.put("folder", folderId)
        // The present fonts are copied with toList, so later changes to the caller's list do not
        // reach the result handler.
        scope.FirestarterK<JSONObject>(
            AppConfig.businessApiUrl, "brand/companies/$companyId/designs", MethodType.POST, body.toJsonRequestBody()
        ) { response ->
            submitPdfForImportResult(
                response, name, folderId, prefs, url, userId, userToken, userHash, pageCount, format,
                presentFonts.toList(), unsafeFonts, retryIntent
            )
        }
    }

    /** Remembers that the PDF at [url] is imported into the design [projectId]. */
    fun rememberProjectIdFor(prefs: SharedPreferences, projectId: String, url: String) {
        // The project stored for this url is loaded, marked as pending import with the new id, and
        // saved back under the same per-url key.
        val project = Project.loadProject(url, prefs).apply {
            encodedId = projectId
            isPendingImport = true
        }
        prefs.edit().putString("prefsKeyPdfProject_$url", Project.storedJson(project)).apply()
    }

    /** Asks the PDF service to import the PDF at [url] into the design [projectId] with the fonts as decided. */
    fun submitImportRequest(
        projectId: String, prefs: SharedPreferences, userId: String, userToken: String, userHash: String,
        name: String, url: String, pageCount: Int, formatKey: String, presentFonts: List<String>,
        unsafeFonts: List<String?>, retryIntent: Intent
    ) {
        // The font lists are sent as JSON arrays. The replace map defaults to "{}" when none is
        // stored. was_swapped is "y" only when the swapped flag for this url is stored as true.
        val params = credentials(userId, userToken, userHash)
            .add("url", url)
            .add("project_id", projectId)
            .add("page_count", pageCount.toString())
            .add("format", formatKey)
            .add("fonts", getGson().toJson(presentFonts, StringListTypeToken().type))
            .add("unsafe_fonts", getGson().toJson(unsafeFonts, StringListTypeToken().type))
            .add("font_replace_map", prefs.getString("prefsKeyPdfFontReplaceMapForUrl_$url", "{}")!!)
            .add("was_swapped", if (prefs.getBoolean("prefsKeyPdfSwappedFontsForUrl_$url", false)) "y" else "n")
            .build()
        // The response is handed to an ImportIntoProject5 that is built with this service, the
        // url, the name, the retry intent and the prefs.
        scope.FirestarterK<JSONObject>(AppConfig.gilesUrl, "importpdf", MethodType.POST, params, doNotAppendCredentials = true) { result ->
            ImportIntoProject5(url, this@PdfImportService, name, retryIntent, prefs)(result)
        }
    }

    /** The PDF service is busy: the import can be tried again later. */
    fun handleServiceBusyFor(retryIntent: Intent, url: String, name: String) {
        Analytics.logEvent("Edit PDF fail", mapOf("error" to "service_busy"))
        // Unlike the other failures, this one adds a second line telling the user to try again
        // soon.
        showFailure(retryIntent, url, getStringWithArgs(R.string.failed_to_import_s, name), getStringRes(R.string.please_try_again_soon))
    }

    /**
     * Missing fonts that [fontReplaceMap] already replaces, or that a Google font of the same family can stand in
     * for (added to the map), are no longer missing.
     */
    fun autoMapFonts(missingFonts: MutableList<String>, fontReplaceMap: JSONObject) {
        // The loop walks a copy of the list, so removing entries from missingFonts while looping
        // is allowed. A font with no mapping and no brand-kit family that matches, ignoring case
        // after removing nonAlphanumericRegex matches, returns early and stays in the list.
        missingFonts.toList().forEach { font ->
            if (!fontReplaceMap.has(font)) {
                val (family, style) = font.parseFontKey()
                val googleFont = Fonts.brandKitFonts.firstOrNull {
                    it.familyName.replace(nonAlphanumericRegex, "").equals(family, ignoreCase = true)
                } ?: return@forEach
                // The mapped value is the matched family name, a dash, and the style closest to
                // the parsed weight and italic or oblique flags.
                fontReplaceMap.put(font, googleFont.familyName + "-" + googleFont.closestStyleFor(
                    weight = style.styleWeightOf, italic = style.contains("italic", true), oblique = style.contains("obl", true)))
                info("Auto mapped missing font $font to Google font ${googleFont.familyName}")
            }
            // This line is reached only when the font was already mapped or has just been mapped.
            missingFonts.remove(font)
        }
    }

    /** Fonts not free to use that [fontReplaceMap] already replaces need no further decision. */
    fun autoMapUnsafeFonts(unsafeFonts: MutableList<String>, fontReplaceMap: JSONObject) {
        unsafeFonts.removeAll { fontReplaceMap.has(it) }
    }

    /**
     * The builder is returned unbuilt, so each caller can add its own fields before build.
     */
    private fun credentials(userId: String, userToken: String, userHash: String) = FormBody.Builder()
        .add("token", userToken)
        .add("hash", userHash)
        .add("user_id", userId)
        .add("environment", AppConfig.environmentName)

    /**
     * A missing key gives an empty list; each entry is read with getString.
     */
    private fun JSONObject.strings(key: String): List<String> =
        optJSONArray(key)?.let { array -> List(array.length()) { array.getString(it) } } ?: emptyList()

    class ObjectTypeToken : TypeToken<Any>()
    class RectFTypeToken : TypeToken<RectF>()
    class StringListTypeToken : TypeToken<List<String>>()
    class ObjectTypeTokenAlt : TypeToken<Any>()
}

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
    // The rights count as confirmed when the user agreed for all future PDFs, or when the account
    // lacks advanced fonts.
    val confirmedAllRights = usagePrefs.getBoolean("prefsKeyHasAllFuturePdfFontsRights") || !hasAdvancedFonts
    val fontReplaceMap = JSONObject(prefs.getString("prefsKeyPdfFontReplaceMapForUrl_$url", "{}")!!)
    // A present font counts as unsafe when the service listed an open source equivalent for it.
    // Because of this, every entry in unsafeFonts is a key of openSourceEquivalents, which the
    // getJSONObject call further down relies on.
    val unsafeFonts = presentFonts.filter { openSourceEquivalents.has(it) }.toMutableList()
    // This uses the replace map as loaded, before autoMapFonts adds anything to it.
    val presentFontsMissingFromLibrary = presentFonts.filter { !fontReplaceMap.has(it) }

    // Both calls change their lists, and the map, in place.
    autoMapFonts(missingFonts, fontReplaceMap)
    autoMapUnsafeFonts(unsafeFonts, fontReplaceMap)

    if (unsafeFonts.isNotEmpty()) {
        // The Google font list is fetched only when some unsafe font is left after auto-mapping.
        if (!repository.fetchGoogleFonts()) {
            // Unsafe fonts can't be matched against Google fonts without the font list
            Analytics.logEvent("Edit PDF fail", mapOf("error" to "google_fonts_inaccessible"))
            withContext(ioDispatcher) {
                notifyFontsSyncFailed(retryIntent, url, name)
            }
            return
        }

        // The loop walks a copy so it can remove entries. An unsafe font whose family matches a
        // brand-kit font is dropped from the unsafe list, but unlike in autoMapFonts it is not
        // added to the replace map; the matched style appears only in the log.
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

    // These are the present fonts that are not mapped and not unsafe.
    val safeFontsMissingFromLibrary = presentFontsMissingFromLibrary - unsafeFonts.toSet()

    // An empty map is never written, so a stored map from an earlier run is not cleared.
    if (fontReplaceMap.length() > 0)
        prefs.putString("prefsKeyPdfFontReplaceMapForUrl_$url", fontReplaceMap.toString())

    // The flag is written when nothing is missing or unsafe (it stores true), or when the rights
    // are confirmed and every font is embedded (it stores false if something is still missing or
    // unsafe). For example, with no missing fonts, one unsafe font, confirmed rights and no
    // non-embedded fonts, false is stored.
    if ((missingFonts.isEmpty() && unsafeFonts.isEmpty()) || (confirmedAllRights && notEmbeddedFonts.isEmpty())) {
        // Remember whether the PDF can be imported with its real fonts
        prefs.putBoolean("prefsKeyPdfRealFontsForUrl_$url", missingFonts.isEmpty() && unsafeFonts.isEmpty())
    }

    // Without unsafe fonts there is nothing to swap, so the swapped flag is reset.
    if (unsafeFonts.isEmpty())
        prefs.putBoolean("prefsKeyPdfSwappedFontsForUrl_$url", false)

    // The remaining unsafe fonts are stored for this url as a JSON list.
    prefs.edit().putString("prefsKeyPdfUnsafeFontsForUrl_$url", getGson().toJson(unsafeFonts.toList(), object : TypeToken<List<String>>() {}.type)).apply()

    // An absent real-fonts flag reads as true, so auto-swapping needs a stored false and no
    // non-embedded fonts.
    val autoSwap = !prefs.getBoolean("prefsKeyPdfRealFontsForUrl_$url", true) && notEmbeddedFonts.isEmpty()
    val swappedFonts = prefs.getBoolean("prefsKeyPdfSwappedFontsForUrl_$url")

    info("IMPORT fontReplaceMap: $fontReplaceMap")
    info("IMPORT missingFonts: ${missingFonts.joinToString()}")
    info("IMPORT unsafeFonts: ${unsafeFonts.joinToString()}")

    // The import can go ahead only when nothing is missing, or when fonts are swapped
    // automatically.
    if (missingFonts.isEmpty() || autoSwap) {
        // Here && binds tighter than ||. A check is needed when safe fonts are missing from the
        // library, or when unsafe fonts remain without auto-swap. The check then requires swapped
        // fonts, and that every unsafe font's alt_name is in the user's brand kit or, for a
        // company user, in the company kit. With nothing missing and nothing unsafe, the result is
        // true.
        val readyForSubmission = if (safeFontsMissingFromLibrary.isNotEmpty() || unsafeFonts.isNotEmpty() && !autoSwap) {
            // Swapped fonts are fine once every open source equivalent is in the brand kit
            swappedFonts && unsafeFonts.map { openSourceEquivalents.getJSONObject(it).getString("alt_name") }.all { altName ->
                getBrandKitFonts(BrandKitContext.USER_ASSETS)!!.any { it.family.equals(altName, ignoreCase = true) } ||
                    isCompanyUser && getBrandKitFonts(BrandKitContext.COMPANY_ASSETS)?.any { it.family.equals(altName, ignoreCase = true) } == true
            }
        } else true

        if (readyForSubmission) {
            // The ready flag is stored before submitting.
            prefs.putBoolean("prefsKeyPdfReadyForSubmissionForUrl_$url", true)

            withContext(ioDispatcher) {
                retrySyncedImport(prefs, userId, userToken, userHash, name, url, folderId, pageCount, format, retryIntent, presentFonts, unsafeFonts)
            }
            return
        }
    }

    // If either the swapped or the real-fonts decision has never been stored for this url, the
    // user has to decide. The logged reason prefers non-embedded fonts, then unsafe fonts, then
    // missing fonts.
    if (!prefs.contains("prefsKeyPdfSwappedFontsForUrl_$url") || !prefs.contains("prefsKeyPdfRealFontsForUrl_$url")) {
        val error = when {
            notEmbeddedFonts.isNotEmpty() -> "non_embedded_fonts"
            unsafeFonts.isNotEmpty() -> "unsafe_fonts"
            else -> "missing_fonts"
        }

        Analytics.logEvent("Edit PDF WIP", mapOf("error" to error))

        // The request code comes from the url's notification id, and the intent opens
        // PdfImportActivity with the url as "item".
        val action = PendingIntent.getActivity(
            this,
            NotificationService.getNotificationId(url),
            intentFor<PdfImportActivity>("item" to url),
            pendingIntentFlags()
        )

        withContext(ioDispatcher) {
            showReplaceMissingFontsNotification(url, name, action)
        }
        return
    }

    // Both decisions are stored, so the missing fonts are added on the server and the import goes
    // on.
    withContext(ioDispatcher) {
        buildCheckingFontsNotification(url, name, fallbackAfterAddFonts)
    }

    // Ask the back end to add the fonts that are missing from the library
    val fontsJson = getGson().toJson(presentFontsMissingFromLibrary, object : TypeToken<List<String>>() {}.type)
    info("IMPORT addserverfonts, was_swapped=$swappedFonts: $fontsJson")
    params.add("library_api", AppConfig.apiBaseUrl + BrandKitAssetType.FONT.urlPath(false))
    params.add("fonts", fontsJson)
    params.add("was_swapped", if (swappedFonts) "y" else "n")

    // The result is passed on whether it succeeded or not; attemptFontsImport receives it together
    // with the fallback flags.
    val result = repository.request<JSONObject>("addserverfonts", params.build(), AppConfig.gilesUrl, MethodType.POST, true)

    withContext(defaultDispatcher) {
        attemptFontsImport(
            url, result, name, fallbackAfterAddFonts, retryIntent, prefs,
            userId, userToken, userHash, folderId, pageCount, format, presentFonts, unsafeFonts, fallback
        )
    }
}
