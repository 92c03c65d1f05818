/*
 * Registers an already written file with DownloadManager as a completed download while holding the
 * OnDownload mutex that removeDownload also takes.
 */
package com.dorderio.app.network

import android.app.DownloadManager
import java.io.File
import kotlinx.coroutines.sync.withLock

private suspend inline fun DownloadManager.addCompletedDownload(
    title: String,
    description: String,
    mimeType: String,
    file: File
): Long {
    // Download manager calls are serialized through the shared mutex
    return OnDownload.mutex.withLock {
        // Both true flags make the file scannable by the media scanner and show a notification;
        // the size is read from file.length() at call time.
        addCompletedDownload(
            title,
            description,
            true,
            mimeType,
            file.path,
            file.length(),
            true
        )
    }
}
