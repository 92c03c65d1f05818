/*
 * Resizes a chosen media image for upload, picking the resizing logic from the field type. The
 * result is stored under the key only if the media still matches it; otherwise the resized file is
 * deleted on ioDispatcher.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.model.Media
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.viewmodel.businesscard.DigitalCardViewModel
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.withContext

internal suspend fun QrFields.uploadMediaImage(
    media: Media,
    item: QrViewField,
    key: String,
    thumbUrl: String,
    imageUri: String,
) {
    // Only the logo, photo and card-image fields map to a logic; any other field returns without
    // any work.
    val logic = when (item) {
        QrViewField.AddLogo -> EditorUploader.PhotoResizingLogic.CardLogo
        QrViewField.AddPhoto -> EditorUploader.PhotoResizingLogic.CardAvatar
        QrViewField.AddCardImage -> EditorUploader.PhotoResizingLogic.CardImage
        else -> return
    }

    // Without an attached activity nothing is resized.
    val activity = activity ?: return
    val file = DigitalCardViewModel.resizeForUpload(media, logic, activity)

    // A null resize result still reaches setImage as a null path.
    if (matchesMediaUrl(key, imageUri, media))
        setImage(key, file?.path, thumbUrl)
    else
        withContext(ioDispatcher) {
            file?.delete()
        }
}
