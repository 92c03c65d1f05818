/*
 * Collects stickers as they finish loading and passes the list on once its count reaches the
 * activity's element count.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.ref

private suspend fun addStickerAndRefresh(
    sticker: Sticker?,
    drawAll: Boolean,
    stickers: MutableList<Sticker?>,
    thisReloadStickers: WeakRefHolder<StickerViewEditorActivity>,
    onStickersLoaded: (List<Sticker?>) -> List<Sticker?>,
    onStickerViewInvalidated: (Sticker?) -> Unit
) {
    sticker?.drawAll = drawAll

    synchronized(stickers) {
        stickers += sticker
    }

    // Finishes only when the sizes are equal, for example 3 stickers for 3 elements; if the
    // activity is gone, the left side is null and nothing runs.
    if (thisReloadStickers.ref.get()?.elements?.size == stickers.size)
        StickerViewEditorActivity.finishReloadingStickers(thisReloadStickers, stickers, onStickersLoaded, onStickerViewInvalidated)
}
