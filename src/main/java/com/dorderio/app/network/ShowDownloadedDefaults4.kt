/*
 * Forwards a finished download's context, id, URL and path to OnDownload.showDownloaded unchanged.
 */
package com.dorderio.app.network

import android.content.Context

internal fun showDownloadedDefaults(
    context: Context,
    downloadId: Long,
    url: String,
    path: String
) {
    OnDownload.showDownloaded(context, downloadId, url, path)
}
