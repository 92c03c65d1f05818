/*
 * Error ending for an add or replace: shows an error, then completes the download for the shared
 * id.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showError
import kotlin.jvm.internal.Ref

class AddOrReplaceStep20(private val downloadId: Ref.ObjectRef<String>) {
    operator fun invoke(host: StickerViewEditorActivity) {
        host.showError()
        host.completeStickerDownload(downloadId.element)
    }
}
