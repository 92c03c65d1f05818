/*
 * Ends an asynchronous undo step by restoring the old sticker through the activity, or just
 * resetting its restoring flag.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.runWithActivity
import com.dorderio.core.util.ref

private suspend fun undoAsyncBlock(
    weakRefActivity: WeakRefHolder<StickerViewEditorActivity>,
    stickerActionRecord: StickerViewEditorActivity.StickerActionRecord,
    newSticker: Sticker?,
    oldSticker: Sticker?
) {
    // With no old sticker nothing is restored; the flag is cleared only if the activity is still
    // reachable.
    if (oldSticker != null) {
        weakRefActivity.runWithActivity {
            undoStickerRestore(stickerActionRecord, oldSticker, newSticker)
        }
    } else
        weakRefActivity.ref.get()?.restoring = false
}
