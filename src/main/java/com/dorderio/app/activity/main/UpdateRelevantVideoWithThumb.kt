/*
 * Writes the bitmap as a JPEG into the cache directory on the IO dispatcher, then points the
 * video's thumbUrl at that file.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import com.dorderio.app.model.Media
import com.dorderio.core.util.fileToUri
import com.dorderio.core.util.ioDispatcher
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.withContext

internal suspend fun DesignEditorActivity.updateRelevantVideoWithThumb(video: Media, bitmap: Bitmap) {
    // The name is fixed, so each call overwrites the previous thumbnail.
    val file = File(cacheDir, "video_thumb.jpg")
    val stream = FileOutputStream(file)
    withContext(ioDispatcher()) {
        stream.use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 86, out)
        }
    }
    video.thumbUrl = file.fileToUri().toString()
}
