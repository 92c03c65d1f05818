/*
 * Downloads a file from a URL given in an intent and reports progress and failure through
 * notifications keyed by that URL string. handleIntent builds a display name from the intent,
 * shows an indeterminate progress notification and pings link generation. When the ping succeeds,
 * it writes a JSON OnDownload record for the URL to usage preferences, starts the download and
 * hides the progress notification. When the ping fails, it shows a failure notification instead.
 */
package com.dorderio.app.network

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getUsagePreferences
import com.dorderio.app.utilities.pingGeneratingLinkInScope
import com.dorderio.businesscards.R
import com.dorderio.core.base.edit2
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.error
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.nonBlankOrNull
import com.dorderio.core.util.normalizeUrl
import com.dorderio.core.util.toJson

class DownloadAndOpenFileService : FileDownloadService() {
    companion object {
        /**
         * The keys "argUrlString" and "item" must match the ones handleIntent reads; a null name
         * is stored as "", which nonBlankOrNull later turns back into a fallback to the URL.
         */
        fun createIntent(context: Context, url: String, name: String? = null): Intent = context.intentFor<DownloadAndOpenFileService>(
            "argUrlString" to url,
            "item" to (name ?: "")
        )
    }

    override val statusHeading: String get() = getStringRes(R.string.check_your_notifications_for_requested_download)

    override fun handleIntent(intent: Intent) {
        val urlString = intent.getStringExtra("argUrlString")
        
        if (urlString != null) {
            val url = urlString.normalizeUrl()
            val urlExtension = Uri.parse(url).lastPathSegment.orEmpty().substringAfterLast('.', "")
            val name = intent.getStringExtra("item").nonBlankOrNull()?.let {
                // For example, the name "Report" with the extension "pdf" becomes "Report.pdf",
                // while "Report.pdf" stays as it is.
                if (urlExtension.isNotEmpty() && it.substringAfterLast('.') != urlExtension) // Give the name the URL's file extension
                    "$it.$urlExtension"
                else
                    it
            } ?: url

            // The raw URL string, not the normalized one, is the notification key, so the later
            // hide and failure calls must pass the same string.
            showProgress(urlString, name, indeterminate = true)
            pingGeneratingLinkInScope(urlString, this) { _, success ->
                if (success) {
                    getUsagePreferences().edit2().putString("prefsKeyShareAfterDownload_$urlString", OnDownload(
                        Project.createForUrl(urlString, name = name), null, null, null, Format.JPG, null, false, false
                    ).toJson()).apply()
                    startDownload(intent, urlString, name, urlString)
                    hideNotification(urlString, true)
                } else {
                    showFailure(
                        intent,
                        urlString,
                        getStringWithArgs(R.string.failed_to_download_s, name)
                    )
                }
            }
        } else {
            // Without a URL there is no URL key, so the notification is hidden under the service's
            // toString() value.
            error(Exception("No URL set for download"))
            hideNotification(toString(), true)
        }
    }
}
