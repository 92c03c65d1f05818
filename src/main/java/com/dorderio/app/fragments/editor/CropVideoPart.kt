/*
 * Resolves a readable file for a video part and, if the receiver is still ready for UI, opens the
 * crop screen with the part's requested size and previous crop rectangle, or shows an error alert
 * when no file was found. The file lookup runs before runWithRef, so only the launch depends on
 * the UI state.
 */
package com.dorderio.app.fragments.editor

import com.canhub.cropper.CropImageView
import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.CropImageActivity
import com.dorderio.app.utilities.MediaHelper
import com.dorderio.app.utilities.showErrorAlert
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.fileToUri
import com.dorderio.core.util.runWithRef
import com.dorderio.businesscards.R

suspend fun WeakRefHolder<VideoParts>.cropVideoPart(part: VideoPart) {
    // part.file must be non-null here, and part.url too whenever createAudioFile returns null, or
    // the !! throws.
    val file = VideoProvider.createAudioFile(part.file!!.path, part.mimeType) ?: MediaHelper.resolveFile(part.url!!, part.mimeType)

    runWithRef {
        // When not ready, nothing is launched and no error is shown.
        if (isReadyForUi) {
            if (file != null) {
                val builder = CropImageActivity.CropBuilder(file.fileToUri())
                builder.options.b9 = false
                builder.options.c9 = false
                builder.options.K2 = true
                builder.setSize(40, 40)
                builder.setRequestedSizeWithOptions(part.width, part.height, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
                // Reopens the crop window on the part's last saved rectangle.
                builder.options.initialCropWindowRectangle = part.cropRect
                builder.setTitle(getStringRes(R.string.video))
                // Launching needs an attached activity; without one the call is skipped.
                activity?.let { activity -> startActivityForResult(builder.build(activity), 203) }
            } else {
                showErrorAlert(activity)
            }
        }
    }
}
