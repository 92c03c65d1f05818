package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showProgress

/**
 * Shows progress before handing the download to onDownloadReady with the same id.
 */
suspend fun StickerViewEditorActivity.externalSvgStickerShowProgress(downloadId: String) {
    showProgress()
    onDownloadReady(downloadId)
}
