package com.dorderio.app.model

import java.io.File

/**
 * Removes the compressed copy and the working file of a part. When the working path equals the
 * source path it is never deleted, so the original stays.
 */
fun VideoProject.Companion.deletePartFiles(part: VideoPart) {
    if (part.compressedPath != null || part.sourcePath != null && part.sourcePath != part.path) {
        val projects = all()
        // A file is only deleted when no part of any project still refers to it
        if (part.compressedPath != null && projects.none { project -> project.parts.any { it.compressedPath == part.compressedPath } })
            File(part.compressedPath!!).delete()
        if (part.sourcePath != null && part.sourcePath != part.path && projects.none { project -> project.parts.any { it.path == part.path } })
            File(part.path!!).delete()
    }
}
