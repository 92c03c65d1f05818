/*
 * Compresses the page's canvas bitmap to a JPEG file named after the page id in the preview
 * directory. It then stores the preview id paired with that file's URI string as the current
 * canvas preview.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.core.util.fileToUri
import com.dorderio.core.util.useSuspending
import java.io.File
import java.io.FileOutputStream

private suspend fun DesignEditorActivity.saveCanvasPreview(page: ProjectPage, canvasBitmap: Bitmap) {
    val file = File(RestrictedTemplate.getPreviewDir(), "${page.pageId}.jpg")
    FileOutputStream(file).useSuspending {
        // Uses JPEG quality 90 on the 0 to 100 scale.
        canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    canvasPreview = getPreviewId() to file.fileToUri().toString()
}
