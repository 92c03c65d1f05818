package com.dorderio.app.utilities

import android.content.SharedPreferences
import com.dorderio.app.model.Project
import com.dorderio.core.base.gson
import com.google.gson.reflect.TypeToken

/**
 * The URL under which the PDF project with the id [projectId] is stored (the key of its stored
 * name), or null when no stored PDF has that id.
 */
fun pdfNameOf(projectId: String, prefs: SharedPreferences = userPreferences()): String? {
    val urls = try {
        gson.fromJson<List<String>>(prefs.getString("prefsKeyPdfUrls", "[]"), object : TypeToken<List<String>>() {}.type)
    } catch (e: Exception) {
        null
    } ?: return null
    return urls.firstOrNull { Project.loadProject(it, prefs).id == projectId }
}
