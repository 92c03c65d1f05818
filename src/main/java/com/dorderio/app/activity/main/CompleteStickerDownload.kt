/*
 * Refreshes the editor's element action list after a sticker download, unless the current list
 * already matches on background removal.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementActionType
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.ref
import com.dorderio.core.util.onMainThread

suspend fun WeakRefHolder<StickerViewEditorActivity>.completeStickerDownload() {
    // Returns silently when the activity has already been released.
    val activity = ref.get() ?: return
    val items = activity.elementActions() ?: return
    val currentItems = ref.get()?.items

    // Only refresh when the availability of background removal has changed
    if (currentItems != null &&
        currentItems.any { it.type == ElementActionType.RemoveBackground } == items.any { it.type == ElementActionType.RemoveBackground }
    ) return

    // Reached when there is no current list or availability differs, and the items are applied on
    // the UI thread.
    onMainThread {
        setItems(items)
    }
}
