/*
 * Downloads the selected media's image and starts cropping it only if the key and image URI still
 * match that media; otherwise the downloaded file is discarded. The local function runs at once,
 * so this returns after cropping starts or the file is deleted.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.model.Media
import android.net.Uri
import com.dorderio.app.viewmodel.businesscard.DigitalCardViewModel
import com.dorderio.app.viewmodel.businesscard.downloadImageRequest
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.toUrl
import kotlinx.coroutines.withContext

suspend fun QrFields.resolveSelectedMediaImage(
    media: Media,
    imageUri: String,
    key: String,
    cropRatioX: Int,
    cropRatioY: Int,
    widthPx: Int,
    heightPx: Int,
    cropWinWidth: Int,
    cropWinHeight: Int,
    item: QrViewField
) {
    suspend fun resolveSelectedMedia() {
        // The download suspends, so the field's selection can change before it returns.
        val file = DigitalCardViewModel.downloadImageRequest(media, "/largeweb/")
        // This is rechecked after the download so a stale file never reaches the cropper.
        if (matchesMediaUrl(key, imageUri, media)) {
            startImageCrop(
                cropRatioX,
                cropRatioY,
                widthPx,
                heightPx,
                cropWinWidth,
                cropWinHeight,
                item,
                Uri.parse(file.toUrl())
            )
        } else {
            // Deletion runs on ioDispatcher to keep blocking disk work off the caller's thread.
            withContext(ioDispatcher) {
                file.delete()
            }
        }
    }

    resolveSelectedMedia()
}
