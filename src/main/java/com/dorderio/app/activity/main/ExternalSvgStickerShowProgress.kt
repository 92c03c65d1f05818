/*
 * Shows the progress indicator before completing the sticker download for downloadId.
 */
package com.dorderio.app.activity.main


suspend fun StickerViewEditorActivity.externalSvgStickerShowProgress(downloadId: String) {
    showProgress()
    completeStickerDownload(downloadId)
}
