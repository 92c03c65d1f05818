/*
 * Writes a template preview bitmap as a full-quality PNG into the template PNG cache directory and
 * returns a Uri to that file.
 */
package com.dorderio.app.fragments.template

import android.graphics.Bitmap
import android.net.Uri
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.core.util.fileToUri
import com.dorderio.core.util.useSuspending
import java.io.File
import java.io.FileOutputStream

suspend fun GeneratedTemplates.savePreviewPng(run: RestrictedTemplate, position: Int, bitmap: Bitmap): Uri {
    // With restricted pages, the file is named after the design id of the page at position, which
    // must be a valid index; otherwise after the run id, so equal ids overwrite one file.
    val name = "${if (hasRestrictedPages()) run.pages[position].designId else run.id}.png"
    val file = File(RestrictedTemplate.pngCacheDir, name)
    // The stream is written and closed on the IO dispatcher
    FileOutputStream(file).useSuspending { fos ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
    }
    return file.fileToUri()
}
