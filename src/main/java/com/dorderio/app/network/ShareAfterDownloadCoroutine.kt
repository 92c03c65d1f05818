/*
 * Shows the saved toast on the IO dispatcher, then deletes this request's share-after-download
 * key, the same key that ExecuteDownloadCoroutine removes.
 */
package com.dorderio.app.network

import android.content.Context
import android.content.SharedPreferences
import com.dorderio.app.utilities.showSavedToast
import com.dorderio.core.base.remove2
import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.withContext

class ShareAfterDownloadCoroutine(
    private val userPrefs: SharedPreferences,
    private val requestId: String?,
    private val context: Context
) {
    suspend operator fun invoke() {
        withContext(ioDispatcher) {
            context.showSavedToast()
        }
        userPrefs.remove2("prefsKeyShareAfterDownload_$requestId")
    }
}
