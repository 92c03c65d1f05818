/*
 * Updates the selected element's applicable actions using the held activity, then builds the
 * action list from the editor argument and hands it to setItems on the UI thread.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.reference
import com.dorderio.core.util.onUiThread

/**
 * Always rebuilds and sets the items, unlike updateVideoSourceUrl, which compares first.
 */
suspend fun WeakRefHolder<DesignEditorActivity>.applyVideoSourceUpdate(editor: DesignEditorActivity, selectedElement: EditorElement) {
    // If the weakly held activity has been collected, this returns before any list is built or
    // set.
    selectedElement.updateApplicableActions(reference.get() ?: return)
    val newItems = editor.buildElementActions()
    onUiThread {
        setItems(newItems)
    }
}
