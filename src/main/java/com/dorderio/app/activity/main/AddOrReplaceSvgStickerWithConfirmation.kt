/*
 * Checks that the media URL responds before adding it as an element sticker, and shows an error
 * snackbar when it does not.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.dorderio.app.utilities.pingUrl
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.businesscards.R
import com.dorderio.core.base.resolveColor
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.onMainThread

suspend fun WeakRefHolder<StickerViewEditorActivity>.addOrReplaceSvgStickerWithConfirmation(media: Media, activity: StickerViewEditorActivity) {
    // The network check runs in the calling coroutine, and the !! throws if the media has no URL.
    val canAdaptSticker = pingUrl(media.url!!)

    // The result is applied on the main thread because both branches update the UI.
    onMainThread {
        if (canAdaptSticker) {
            addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
        } else {
            showSnackbarFromRes(
                R.string.sorry_we_couldnt_find_a_png_version_of_this_sticker,
                color = resolveColor(activity, R.color.error)
            )
        }
    }
}
