/*
 * Writes a page's SVG text to its cached file, then records the stored version number in user
 * preferences under a key built from the page ID. Failures are logged rather than thrown.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ProjectPage
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.putInt
import com.dorderio.core.util.info
import com.dorderio.core.util.useSuspending
import com.dorderio.core.util.warn
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

internal suspend fun ProjectPage.storeHistoryVersion(version: Int, svg: String?, activity: DesignEditorActivity) {
    try {
        FileOutputStream(cachedSvgFile).useSuspending { fos ->
            svg!!.toByteArray().inputStream().useSuspending { it.copyTo(fos) }
        }

        // Runs only after the file write completes, since any write failure skips it.
        userPrefs().putInt("prefsKeyLatestVersionStoredForId_$pageId", version)
        info("Successfully stored version $version")
    } catch (e: Throwable) {
        // Cancellation is rethrown so coroutine cancellation still propagates, while other errors
        // are only logged.
        if (e is CancellationException) throw e
        warn(Exception("Unable to store current version $version for project ${activity.project} (ID ${activity.projectId}) and design $pageId", e))
    }
}
