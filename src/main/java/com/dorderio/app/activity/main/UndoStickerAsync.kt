/*
 * Undoes a sticker action on the weakly held activity when an old sticker and a position above -1
 * exist. Otherwise it only clears isLoading, if the activity is still alive.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.withRefSuspend

internal suspend fun StickerViewEditorActivity.undoStickerAsync(
    asyncContext: WeakRefHolder<StickerViewEditorActivity>,
    record: StickerViewEditorActivity.StickerActionRecord,
    oldSticker: Sticker?
) {
    if (oldSticker != null && record.oldPosition > -1)
        asyncContext.withRefSuspend { activity ->
            activity.undoSticker(record, oldSticker)
        }
    else
        asyncContext.weakRef.get()?.isLoading = false
}
