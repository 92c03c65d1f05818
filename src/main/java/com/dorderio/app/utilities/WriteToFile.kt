package com.dorderio.app.utilities

import android.content.Context
import java.io.File

/**
 * Writes [content] to a new file ending in [extension] in the app's cache directory, for sharing
 * or attaching it, and returns that file.
 */
fun Context.writeToFile(content: String, extension: String): File =
    File.createTempFile("log_", ".$extension", cacheDir).apply { writeText(content) }
