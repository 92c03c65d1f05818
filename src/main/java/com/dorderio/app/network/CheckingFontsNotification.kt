/*
 * Shows a persistent progress notification while fonts for the named import are checked, at
 * progress 85 after a font-adding fallback, else 60.
 */
package com.dorderio.app.network

import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs

internal fun PdfImportService.buildCheckingFontsNotification(
    url: String, name: String, fallbackAfterAddFonts: Boolean
) = showProgressNotification(
    url, getStringWithArgs(R.string.checking_fonts_for_s, name),
    progress = if (fallbackAfterAddFonts) 85 else 60, temporary = false
)
