/*
 * Reports a failed import for the named file, with a retry intent and a detail message saying
 * Google Fonts could not be reached.
 */
package com.dorderio.app.network

import android.content.Intent
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs

internal fun PdfImportService.notifyFontsSyncFailed(
    retryIntent: Intent, url: String, name: String
) = showFailure(
    retryIntent, url, getStringWithArgs(R.string.failed_to_import_s, name),
    R.string.could_not_access_google_fonts
)
