/*
 * Recomputes the background element's actions and passes them to the editor only when
 * RemoveBackground availability changed. The activity is weakly held and re-read after each step.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.useReferent
import com.dorderio.core.util.reference

suspend fun refreshBackgroundElementActions(holder: WeakRefHolder<DesignEditorActivity>, backgroundElement: EditorElement) {
    val activity = holder.reference.get() ?: return
    val items = run {
        backgroundElement.updateApplicableActions(activity)
        // Re-read because the activity may be released while actions update; then nothing is set.
        val current = holder.reference.get() ?: return@run null
        current.elementActions()
    } ?: return

    // Only refresh the shown actions when the availability of background removal changed
    val removedBackgroundBinAction = holder.reference.get()?.items?.any { it.type == ElementActionType.RemoveBackground }
    // Example: shown items lack RemoveBackground and new ones have it, so items are set.
    if (removedBackgroundBinAction != items.any { it.type == ElementActionType.RemoveBackground })
        holder.useReferent {
            setItems(items)
        }
}
