package com.dorderio.app.network

import android.content.Context
import com.dorderio.core.util.downloadManager
import kotlinx.coroutines.sync.withLock

private suspend inline fun removeDownload(
    context: Context,
    downloadId: Long
): Int {
    // Download manager calls are serialized through the shared mutex
    return OnDownload.mutex.withLock {
        // Returns how many downloads were removed, so 0 means the id matched nothing.
        context.downloadManager.remove(downloadId)
    }
}
