/*
 * Passes a completed download's context, id, URL and path straight to OnDownload.showDownloaded.
 */
package com.dorderio.app.network

import android.content.Context

internal fun showCompletedDownload(
    context: Context,
    downloadId: Long,
    url: String,
    path: String
) {
    OnDownload.showDownloaded(context, downloadId, url, path)
}
