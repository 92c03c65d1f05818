/*
 * Plain ending for an add or replace: it only completes the download.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref

class AddOrReplaceStep8(private val downloadId: Ref.ObjectRef<String>) {
    operator fun invoke(host: StickerViewEditorActivity) {
        host.completeStickerDownload(downloadId.element)
    }
}
