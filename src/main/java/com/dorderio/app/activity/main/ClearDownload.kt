/*
 * Redraws the sticker view, then completes the download for the Ref's current id.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref

private fun StickerViewEditorActivity.clearDownload(downloadId: Ref.ObjectRef<String>) {
    stickerView.invalidate()
    completeStickerDownload(downloadId.element)
}
