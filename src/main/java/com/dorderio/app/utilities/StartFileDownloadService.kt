/*
 * Starts DownloadMonitorService and passes the download id under the extra key extra_download_id.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.network.DownloadMonitorService
import com.dorderio.core.util.createIntent

fun startFileDownloadService(context: Context, downloadId: Long) =
    context.startService(createIntent(context, DownloadMonitorService::class.java, "extra_download_id" to downloadId))
