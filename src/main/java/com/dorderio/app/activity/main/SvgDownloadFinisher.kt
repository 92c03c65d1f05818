/*
 * Hides the progress indicator, then completes the given sticker download.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.hideProgress

internal fun StickerViewEditorActivity.finishSvgDownload(downloadId: String) {
    hideProgress()

    completeStickerDownload(downloadId)
}
