/*
 * Retries a synced import by passing each argument unchanged and in order to
 * submitPdfForImportFor; presentFonts and unsafeFonts carry the font lists, and only the latter
 * may hold null entries.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.model.LayoutFormat

internal fun PdfImportService.retrySyncedImport(
    prefs: SharedPreferences,
    userId: String,
    userToken: String,
    userHash: String,
    name: String,
    url: String,
    folderId: Long,
    pageCount: Int,
    format: LayoutFormat,
    retryIntent: Intent,
    presentFonts: List<String>,
    unsafeFonts: List<String?>,
) = submitPdfForImportFor(
    prefs, userId, userToken, userHash, name, url,
    folderId, pageCount, format, retryIntent, presentFonts, unsafeFonts
)
