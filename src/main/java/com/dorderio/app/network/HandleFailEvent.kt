package com.dorderio.app.network

// Only the last flag is passed explicitly; the parameters in between keep their defaults
internal fun DownloadMonitorService.handleFailEvent() =
    failEvent?.let { OnDownload ->
        hideNotification(OnDownload, stopForeground = false)
    }
