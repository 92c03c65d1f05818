/*
 * Redoes a replacement on the weakly held activity when a new sticker exists. A missing old
 * sticker is passed on as null, and without a new sticker it only clears isLoading.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.withRefSuspend

internal suspend fun StickerViewEditorActivity.redoStickerReplacementAsync(
    asyncContext: WeakRefHolder<StickerViewEditorActivity>,
    record: StickerViewEditorActivity.StickerActionRecord,
    newSticker: Sticker?,
    oldSticker: Sticker?
) {
    if (newSticker != null)
        asyncContext.withRefSuspend { activity ->
            activity.redoStickerReplacement(record, newSticker, oldSticker)
        }
    else
        asyncContext.weakRef.get()?.isLoading = false
}
