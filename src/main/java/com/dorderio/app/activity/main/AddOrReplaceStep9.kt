/*
 * Error ending that shows an error toast before completing the download, unlike the showError
 * variant.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showErrorToast
import kotlin.jvm.internal.Ref

class AddOrReplaceStep9(private val downloadId: Ref.ObjectRef<String>) {
    operator fun invoke(host: StickerViewEditorActivity) {
        host.showErrorToast()
        host.completeStickerDownload(downloadId.element)
    }
}
