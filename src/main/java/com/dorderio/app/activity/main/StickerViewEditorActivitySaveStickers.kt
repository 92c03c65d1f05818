package com.dorderio.app.activity.main

import com.dorderio.app.model.StickerElements
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.info
import com.dorderio.core.util.onUi
import com.dorderio.core.util.ref

/**
 * Converts the stickers currently on the view into the activity's backing element list, saves that list under [id]
 * and passes the result of the save to [andDo], if given.
 */
suspend fun WeakRefHolder<StickerViewEditorActivity>.saveStickers(id: String, andDo: (suspend (Boolean) -> Unit)?) {
    // Returns without saving or calling andDo if the activity has been released or has no sticker
    // view.
    val stickers = ref.get()?.stickerView?.stickers ?: return
    info("Saving ${stickers.size} elements")

    // The list is cleared first so the save holds only the stickers mapped below, never leftovers
    // from an earlier save.
    ref.get()?.elements?.clear()

    ref.get()?.stickerView?.stickers?.mapNotNullTo(ref.get()?.elements ?: return) { sticker ->
        ref.get()?.let { activity -> with(activity) { sticker.toEditorElement() } }
    }

    val elements = ref.get()?.elements ?: return
    val saved = StickerElements.saveElements(id, elements)
    // The callback runs on the UI thread with the save result.
    andDo?.let { onUi { it(saved) } }
}
