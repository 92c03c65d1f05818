/*
 * Writes a WebView bitmap that was rendered on the client into the output target that
 * prepareOutputFile picks for a download request, then returns that file. When prepareOutputFile
 * also returns a content URI, the bytes go through the content resolver. Otherwise they are
 * written straight to the file.
 */
package com.dorderio.app.network

import android.graphics.Bitmap
import com.dorderio.app.model.Dimensions
import com.dorderio.app.model.Project
import com.dorderio.core.util.info
import com.dorderio.core.util.useSuspending
import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun DownloadProjectService.renderBitmapWrite(
        requestId: String,
        project: Project,
        format: Format,
        page: Int,
        titleOverride: String?,
        toExternalFile: Boolean,
        wholeWebViewBitmap: Bitmap,
        quality: String?,
        dimensions: Dimensions
    ): File {
        info("Client rendering WebView bitmap write")
        val (file, uri) = prepareOutputFile(requestId, project, format, page, titleOverride, toExternalFile)
        val stream = if (uri != null)
            // If the content resolver is missing or gives back a null stream, the write stops with
            // a CancellationException.
            contentResolver?.openOutputStream(uri) ?: throw CancellationException()
        else
            file.outputStream()
        stream.useSuspending {
            renderBitmapToStream(stream, wholeWebViewBitmap, format, quality, dimensions)
        }
        info("Client rendering WebView bitmap write finished")
        // The file is returned even when the data was written to the URI.
        return file
    }
