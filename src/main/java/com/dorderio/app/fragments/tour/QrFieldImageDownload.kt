package com.dorderio.app.fragments.tour

import com.dorderio.app.model.Media
import com.dorderio.app.viewmodel.businesscard.DigitalCardViewModel
import com.dorderio.app.viewmodel.businesscard.downloadImageRequest
import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.withContext

/** Downloads the media and sets it as the field's image, or deletes the file if the field no longer matches. */
class QrFieldImageDownload(
    private val media: Media,
    private val fields: QrFields,
    private val key: String,
    private val imageUri: String
) {
    suspend fun run() {
        val file = DigitalCardViewModel.downloadImageRequest(media, "/largeweb/")
        // The match is checked after the download finishes, so a field changed meanwhile does not
        // get a stale image.
        if (fields.matchesMediaUrl(key, imageUri, media))
            fields.setImage(key, file.path, fields.getFieldUrl(key) ?: file.path)
        else
            withContext(ioDispatcher) {
                // Deleting the unused download keeps it from lingering on disk; it runs on the IO
                // dispatcher.
                file.delete()
            }
    }
}
