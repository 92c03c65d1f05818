package com.dorderio.app.utilities

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the tool a notification or message link points at: a link this app handles itself opens
 * its screen here, any other link opens in the browser. An empty link does nothing.
 */
suspend fun Context.showPdfTool(url: String) {
    if (url.isBlank()) return
    val inApp = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(packageName)
    if (packageManager.resolveActivity(inApp, 0) != null) {
        try {
            startActivity(inApp)
            return
        } catch (e: ActivityNotFoundException) {
            // Falls through to the browser.
        }
    }
    openUrl(url)
}
