/*
 * Builds an intent that opens the crop screen for the selected drawable sticker's image, returning
 * null when no image source exists.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import com.canhub.cropper.CropImageView
import com.dorderio.app.model.ElementAction
import com.dorderio.app.utilities.CropImageActivity
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.fileToUri
import com.dorderio.core.util.parseUri
import com.dorderio.core.util.toTitleCase
import kotlinx.coroutines.CoroutineScope
import java.io.File

class StickerCropIntentProvider(
    private val selectedSticker: Sticker?,
    private val item: ElementAction,
    private val activity: StickerViewEditorActivity
) {
    suspend operator fun invoke(): Intent? {
        // The selected sticker must be a DrawableSticker whose media is non-null.
        val sticker = selectedSticker as DrawableSticker
        // The local file is preferred only if it still exists on disk; otherwise thumbUrl is
        // parsed, and if both are absent there is nothing to crop.
        val imageUri =
            (sticker.media!!.fileUrl?.let { fileUrl -> File(fileUrl).takeIf { it.exists() }
                ?.fileToUri() })
                ?: (sticker.media!!.thumbUrl)?.parseUri()
                ?: return null

        val builder = CropImageActivity.CropBuilder(imageUri)
        val options = builder.options
        builder.setAspectRatio(1, 1)
        // The requested size is truncated from the media size, so a width of 512.7 becomes 512.
        builder.setRequestedSize(
            sticker.media!!.size.width.toInt(),
            sticker.media!!.size.height.toInt(),
            CropImageView.RequestSizeOptions.RESIZE_INSIDE
        )
        // The crop window starts at the sticker's current crop rectangle, so an earlier crop can
        // be adjusted.
        builder.options.initialCropWindowRectangle = sticker.cropRect
        builder.setActivityTitle(R.string.image.getStringRes().toTitleCase())
        builder.setCropTitle(item.title)
        return builder.createIntentForActivity(activity)
    }
}
