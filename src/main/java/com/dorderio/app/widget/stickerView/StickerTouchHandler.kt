/*
 * Routes gestures from a StickerView: taps and double taps go to the view's operation listener
 * with its current sticker, and are dropped when either is missing, while other touches go to the
 * view's handleTouch.
 */
package com.dorderio.app.widget.stickerView

import android.view.MotionEvent

class StickerTouchHandler : StickerTouchListener {

    override fun onStickerTap(stickerView: StickerView, event: MotionEvent) {
        stickerView.onStickerOperationListener?.onStickerTapped(stickerView.currentSticker ?: return)
    }

    override fun onStickerDoubleTap(stickerView: StickerView, event: MotionEvent) {
        stickerView.onStickerOperationListener?.onStickerDoubleTapped(stickerView.currentSticker ?: return)
    }

    override fun onStickerTouch(stickerView: StickerView, event: MotionEvent) {
        stickerView.handleTouch(event)
    }
}
