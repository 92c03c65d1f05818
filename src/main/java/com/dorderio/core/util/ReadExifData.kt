package com.dorderio.core.util

import java.io.FileInputStream

/**
 * Closes the stream once EXIF reading ends, even when the parse failure is rethrown to the caller.
 */
suspend fun ImageProvider.readExifData(stream: FileInputStream, image: ImageProvider.Companion.ImageItem) =
    stream.useSuspending {
        // readExif hands back a parse failure instead of throwing it
        ImageProvider.readExif(image, it)?.let { error -> throw error }
    }
