package com.dorderio.app.model

import android.content.Context
import java.io.File

/**
 * Picks a file name from the title, adding "-1", "-2" and so on until it is free, e.g. "Trip.mp4",
 * then "Trip-1.mp4".
 */
internal suspend fun VideoProject.uniqueAssembledFile(context: Context, fileExtension: String): File {
    val videosFolder = VideoProject.getVideosFolder(context, fileExtension)

    var i = 0
    val fileSep = File.separator
    // Separators are removed so the title cannot point into a subfolder.
    val fileNameBase = title.replace(fileSep, "")
    var fileName = "$fileNameBase.$fileExtension"

    while (true) {
        if (
            // The name must not already be used by the file of one of the parts
            parts.none { it.path?.substringAfterLast(fileSep) == fileName } &&
            // and its file in the folder must be absent or writable
            File(videosFolder, fileName).let { !it.exists() || it.canWrite() }
        ) {
            return File(videosFolder, fileName)
        }
        else
            fileName = "${"$fileNameBase-${++i}"}.$fileExtension"
    }
}
