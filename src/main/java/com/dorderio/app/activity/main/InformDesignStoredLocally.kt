/*
 * Tells whether the current page has a stored version at least as new as currentVersion; a missing
 * project, page list or page gives false.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.getInt

internal fun DesignEditorActivity.informDesignStoredLocally(): Boolean {
    if (!isStoringLocally()) return false
    val project = this.project ?: return false
    val pages = project.pages ?: return false
    // pageNumber counts from 1.
    val page = pages.getOrNull(this.pageNumber - 1)
        ?: return false

    return userPrefs().getInt("prefsKeyLatestVersionStoredForId_" + page.pageId) >= this.currentVersion
}
