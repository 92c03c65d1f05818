/*
 * Runs the insertion redo on the weakly held activity; without a sticker or a valid position it
 * only clears isLoading, if the activity still exists.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.withRefSuspend

internal suspend fun StickerViewEditorActivity.redoStickerInsertionAsync(
    asyncContext: WeakRefHolder<StickerViewEditorActivity>,
    record: StickerViewEditorActivity.StickerActionRecord,
    newSticker: Sticker?
) {
    // A position of -1 or below means there is no slot to re-add into.
    if (newSticker != null && record.newPosition > -1)
        asyncContext.withRefSuspend { activity ->
            activity.redoStickerInsertion(record, newSticker)
        }
    else
        asyncContext.weakRef.get()?.isLoading = false
}
