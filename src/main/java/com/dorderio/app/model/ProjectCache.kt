package com.dorderio.app.model

import android.content.Context
import android.content.SharedPreferences
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.prefsOf
import com.dorderio.core.base.readStringSet
import com.dorderio.core.base.setStringSet

/** Preference key under which [key] (a project's cache key or id) is stored. */
private fun projectPrefsKey(key: String) = "prefsKeyCachedProject_$key"

/** Keeps [project] as JSON in [prefs] under [key], by default its cache key, else its id. */
fun cacheProject(prefs: SharedPreferences, project: Project, key: String? = project.cacheKey) {
    prefs.edit().putString(projectPrefsKey(key ?: project.id), project.toJsonString()).apply()
}

/**
 * Stores [project] under [key]; with [notify] the listed copies of it are replaced too, and
 * with [upload] it is queued for upload (local-only projects stay on the device).
 */
fun cacheProject(context: Context?, project: Project, key: String?, notify: Boolean = false, upload: Boolean = false) {
    cacheProject(prefsOf(context), project, key)
    if (notify) updateProjectInCaches(context, project)
    if (upload && !project.isLocalOnly && project.id.isNotEmpty()) {
        val prefs = userPrefs()
        prefs.setStringSet(PENDING_UPLOADS_KEY, prefs.readStringSet(PENDING_UPLOADS_KEY) + project.id)
    }
}

fun Context?.cacheProject(project: Project, notify: Boolean = false, upload: Boolean = false) =
    cacheProject(this, project, project.cacheKey, notify, upload)

/** Ids of the projects queued for upload by [cacheProject]. */
const val PENDING_UPLOADS_KEY = "prefsKeyProjectsPendingUpload"
