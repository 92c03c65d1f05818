package com.dorderio.app.viewmodel.businesscard

import com.dorderio.core.util.deleteIfInFolder
import java.io.File

/**
 * Deletes the given file from the upload folder.
 */
suspend fun DigitalCardViewModel.deleteUploadedFile(originalUri: String) {
    // The path string is used as a file path directly, not parsed as a content URI.
    val originalFile = File(originalUri)
    val parentDir = DigitalCardViewModel.uploadFolder.path
    // Deletion is left to deleteIfInFolder with the upload folder as the allowed parent.
    deleteIfInFolder(originalFile, parentDir)
}
