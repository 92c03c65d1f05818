package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.network.PdfConvertService
import com.dorderio.core.util.startServiceCompat

/**
 * Reads the password-protected PDF at [path] again, now that its password is stored under
 * "prefsKeyPdfPasswordForPath_": the conversion service picks the file up anew and reports its progress
 * and any wrong password itself. [onStarted] runs once the service was asked to do so.
 */
fun Context.unlockPdf(path: String, onStarted: () -> Unit) {
    startServiceCompat<PdfConvertService>("item" to path)
    onStarted()
}
