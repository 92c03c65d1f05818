/*
 * Moves the per-download preferences from the old download id to the new one. It moves the
 * auto-retry count in the default preferences, the share-after-download entry in the user
 * preferences, and the URL's file-path mapping. Nothing changes when the new id is null or equals
 * the old one.
 */
package com.dorderio.app.network

import android.content.SharedPreferences
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.defaultPrefsEditor
import com.dorderio.core.base.editor
import com.dorderio.core.base.readString
import com.dorderio.core.base.writeString

/** Moves the preferences kept for the original download over to the new download id. */
internal fun retryDownloadAction(
    downloadId: Long?,
    originalDownloadId: Long,
    userPrefs: SharedPreferences,
    retryUrl: String?,
    autoRetryAttempt: Int,
) {
    if (downloadId != null && downloadId != originalDownloadId) {
        val editor = defaultPrefsEditor()
        editor.remove("prefsKeyAutoRetryAttemptFor_$originalDownloadId")
        // The count written is the one passed in, not the value stored under the old key.
        editor.putInt("prefsKeyAutoRetryAttemptFor_$downloadId", autoRetryAttempt)
        editor.apply()

        val shareAfterDownloadFor = userPrefs.readString("prefsKeyShareAfterDownload_$originalDownloadId")

        // The share entry is moved only when it exists and is not empty.
        if (!shareAfterDownloadFor.isNullOrEmpty()) {
            val shareEditor = userPrefs.editor()
            shareEditor.remove("prefsKeyShareAfterDownload_$originalDownloadId")
            shareEditor.putString("prefsKeyShareAfterDownload_$downloadId", shareAfterDownloadFor)
            shareEditor.apply()
        }

        if (retryUrl != null) {
            val filePathForUrl = userPrefs.readString("prefsKeyPdfFilePathForUrl_$retryUrl")

            // When the URL's mapping does not hold the old id, the same URL with its host swapped
            // is checked instead.
            if (filePathForUrl != originalDownloadId.toString()) {
                val newRetryUrl = retryUrl.replace(
                    defaultPrefs().getString("prefsKeyS3PingResolver", "s3.us-east-1.amazonaws.com")!!,
                    "s3.amazonaws.com"
                )
                val filePathForAmazonUrl = userPrefs.readString("prefsKeyPdfFilePathForUrl_$newRetryUrl")

                if (filePathForAmazonUrl == originalDownloadId.toString())
                    // The key written is the original URL's, even though the match was found under
                    // the swapped URL.
                    userPrefs.writeString("prefsKeyPdfFilePathForUrl_$retryUrl", downloadId.toString())
            } else {
                userPrefs.writeString("prefsKeyPdfFilePathForUrl_$retryUrl", downloadId.toString())
            }
        }
    }
}
