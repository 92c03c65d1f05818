/*
 * Copies the string held in the Ref wrapper into the activity's downloadId.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref

private fun StickerViewEditorActivity.applyDownloadId(downloadId: Ref.ObjectRef<String>) {
    this.downloadId = downloadId.element
}
