package com.dorderio.app.utilities

import android.content.SharedPreferences
import com.dorderio.core.base.gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope

/**
 * Stores [allPdfUrls] as JSON under the PDF URLs preference key.
 */
suspend inline fun CoroutineScope.savePdfUrls(userPrefsEditor: SharedPreferences.Editor, allPdfUrls: List<String>): SharedPreferences.Editor {
    // The explicit list type makes Gson write a JSON array of strings; the editor is returned
    // unapplied, so the caller must still call apply or commit.
    return userPrefsEditor.putString("prefsKeyPdfUrls", gson.toJson(allPdfUrls, object : TypeToken<List<String>>() {}.type))
}
