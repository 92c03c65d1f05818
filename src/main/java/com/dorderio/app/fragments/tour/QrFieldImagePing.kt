package com.dorderio.app.fragments.tour

import com.dorderio.app.model.Media
import com.dorderio.app.utilities.pingUrl
import com.dorderio.app.viewmodel.qrcode.QrViewField

/** Pings the image URI and either falls back to the media URL or re-adds the field item. */
class QrFieldImagePing(
    private val imageUri: String,
    private val fields: QrFields,
    private val key: String,
    private val media: Media,
    private val thumbUrl: String,
    private val item: QrViewField
) {
    suspend fun run() {
        // The match is checked after the ping, since the field may have changed while waiting; a
        // changed field gets neither action.
        if (!pingUrl(imageUri) && fields.matchesMediaUrl(key, imageUri, media))
            fields.setImage(key, media.url, thumbUrl)
        else if (fields.matchesMediaUrl(key, imageUri, media))
            // Reached only when the ping succeeds and the field still matches.
            fields.addItemToEnd(item)
    }
}
