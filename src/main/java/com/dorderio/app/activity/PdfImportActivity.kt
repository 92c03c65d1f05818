package com.dorderio.app.activity

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.utilities.defaultPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.startServiceCompat

/**
 * Opened from the notification of a PDF import that stopped because some of its fonts are missing
 * or may not be used freely ("item" = the uploaded PDF's url). The user either keeps the original
 * fonts or swaps them for similar open source fonts; the import then starts again with that
 * choice.
 */
class PdfImportActivity : ToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val url = intent.getStringExtra("item")
        if (url == null) {
            finish()
            return
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.replace_missing_fonts)
            .setMessage(R.string.some_fonts_of_this_pdf_cannot_be_used_etc)
            .setPositiveButton(R.string.use_similar_fonts) { _, _ -> retryImport(url, swapFonts = true) }
            .setNegativeButton(R.string.keep_original_fonts) { _, _ -> retryImport(url, swapFonts = false) }
            .setOnDismissListener { finish() }
            .show()
    }

    private fun retryImport(url: String, swapFonts: Boolean) {
        defaultPrefs().edit()
            .putBoolean("prefsKeyPdfSwappedFontsForUrl_$url", swapFonts)
            .putBoolean("prefsKeyPdfRealFontsForUrl_$url", !swapFonts)
            .apply()
        startServiceCompat(intentFor<PdfImportService>("item" to url))
    }
}
