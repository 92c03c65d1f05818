/*
 * Encodes a bitmap into a stream, choosing the compression format from the file name's extension
 * and the Android version, then flushes. The save helpers create the file in a folder and hand a
 * stream on it here.
 */
package com.dorderio.app.utilities

import android.graphics.Bitmap
import android.os.Build
import com.dorderio.core.util.useSuspending
import com.dorderio.core.util.verbose
import java.io.Closeable
import java.io.FileOutputStream

internal suspend fun persistImageStream(closeable: Closeable?, filename: String, jpegQuality: Int, bitmap: Bitmap) = closeable.useSuspending {
    val fos = it as FileOutputStream

    val ext = filename.endsWith(".webp", true)
    val format = when {
        // Before API 30 only the deprecated WEBP format exists. From 30 on, a quality below 100
        // gives lossy WebP and 100 gives lossless, so photo.WEBP at 100 is lossless.
        ext -> if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            Bitmap.CompressFormat.WEBP
        } else if (jpegQuality < 100){
            Bitmap.CompressFormat.WEBP_LOSSY
        } else {
            Bitmap.CompressFormat.WEBP_LOSSLESS
        }
        filename.endsWith(".jpg", true) || filename.endsWith(".jpeg", true) -> Bitmap.CompressFormat.JPEG
        else -> Bitmap.CompressFormat.PNG
    }.also {
        verbose("format: $it")
    }

    bitmap.compress(format, jpegQuality, fos)
    fos.flush()
}

/**
 * Writes [bitmap] as [fileName] into [folder] (format from the name's extension, see
 * [persistImageStream]) and returns the file.
 */
suspend fun saveBitmap(bitmap: Bitmap, fileName: String, folder: java.io.File, quality: Int): java.io.File =
    java.io.File(folder, fileName).also { file ->
        persistImageStream(FileOutputStream(file), fileName, quality, bitmap)
    }

/**
 * Renamed on the JVM because this extension compiles to the same signature as the top-level
 * saveBitmap.
 */
@JvmName("saveBitmapReceiver")
suspend fun Bitmap.saveBitmap(fileName: String, folder: java.io.File, quality: Int): java.io.File =
    saveBitmap(this, fileName, folder, quality)
