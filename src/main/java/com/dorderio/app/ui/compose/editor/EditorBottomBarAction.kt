package com.dorderio.app.ui.compose.editor

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dorderio.businesscards.R

/**
 * The panels of the editor's bottom bar, in bar order. [labelResIdShort] is the label used when
 * the full one is too long for the slot.
 */
enum class EditorBottomBarAction(
    @StringRes val labelResId: Int,
    @StringRes val labelResIdShort: Int?,
    @DrawableRes val iconRes: Int
) {
    ELEMENTS(R.string.elements, null, R.drawable.editor_replace_element),
    IMAGES(R.string.images, R.string.photos, R.drawable.editor_replace_image),
    TEXT(R.string.text, null, R.drawable.editor_text_font),
    QR(R.string.qr_code, null, R.drawable.editor_qr_code),
    VIDEOS(R.string.videos, R.string.video, R.drawable.editor_replace_video),
    AUDIO(R.string.audio, null, R.drawable.editor_replace_audio),
    PAGES(R.string.pages, null, R.drawable.editor_order_all)
}
