/*
 * Hides the progress indicator, then completes the sticker download identified by downloadId.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.hideProgress

suspend fun StickerViewEditorActivity.externalSvgStickerHideProgress(downloadId: String) {
    hideProgress()
    completeStickerDownload(downloadId)
}
