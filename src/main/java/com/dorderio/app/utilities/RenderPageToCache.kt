/*
 * Renders one page of the project's local PDF and saves it to the cache file at the size's
 * quality. It stops early if the file is missing, if the new renderer is used in the viewer
 * without an open download handle, if the page is no longer relevant, or if no document or bitmap
 * results.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.dorderio.app.model.Project
import com.dorderio.core.util.useSuspending
import java.io.File

suspend fun renderPageToCache(project: Project, inViewer: Boolean, context: Context, stillRelevant: (() -> Boolean)?, cache: File, size: RenderSize, page: Int) {
    val file = File(project.localPath).takeIf { it.exists() } ?: return

    if (usesNewRenderer() && inViewer && project.downloadHandle.let { it == null || it.isClosed() })
        return

    val pdf = context.openPdfDocument(file, project.fileName, project)

    val b = when {
        stillRelevant != null && !stillRelevant() -> {
            // Closes the document unless an open download handle still uses it.
            if (project.downloadHandle?.isClosed() != false) pdf?.useSuspending { }
            null
        }
        // An open download handle still uses the document, so the page is rendered without closing
        // it.
        pdf != null && project.downloadHandle?.isClosed() == false -> pdf.renderPageBitmap(project, page, size)
        else -> pdf?.useSuspending { it.renderPageBitmap(project, page, size) }
    } ?: return

    try {
        val outputBitmap = if (usesNewRenderer())
            b
        else {
            // The old renderer's bitmap is drawn onto white so transparent areas come out white in
            // the saved image.
            Bitmap.createBitmap(b.width, b.height, b.config).apply {
                try {
                    Canvas(this).apply {
                        drawColor(Color.WHITE)
                        drawBitmap(b, 0f, 0f, null)
                    }
                    b.recycle()
                } catch (t: Throwable) {
                    recycle()
                    throw t
                }
            }
        }

        try {
            cache.apply { parentFile?.mkdirs() }
            outputBitmap.saveBitmap(cache.name, cache.parentFile!!, size.quality)
        } finally {
            outputBitmap.recycle()
        }
    } finally {
        // Recycling b again is harmless; with the new renderer outputBitmap is b.
        b.recycle()
    }
}
