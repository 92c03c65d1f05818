package com.dorderio.app.utilities

import androidx.fragment.app.Fragment
import com.dorderio.app.model.Project
import com.dorderio.app.model.cacheProjectInFolder

/**
 * Caches the newly created project in the given folder, using the fragment's activity.
 */
fun cacheProjectAfterCreate(target: Fragment, result: Project, folderId: Long) {
    // The receiver is the fragment's activity, which is null once the fragment is detached;
    // cacheProjectInFolder receives that value as is.
    target.activity.cacheProjectInFolder(result, folderId, focus = true)
}
