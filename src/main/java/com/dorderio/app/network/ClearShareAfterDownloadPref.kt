/*
 * Passes remove2 the per-request preference key, built from the download request id.
 */
package com.dorderio.app.network

import android.content.SharedPreferences
import com.dorderio.core.base.remove2

fun clearShareAfterDownloadPref(prefs: SharedPreferences, downloadRequestId: String) {
    prefs.remove2("prefsKeyShareAfterDownload_$downloadRequestId")
}
