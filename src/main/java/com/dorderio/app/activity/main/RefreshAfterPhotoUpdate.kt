/*
 * Refreshes the editor, reloads the design, then reports the current elements as changed.
 */
package com.dorderio.app.activity.main

private fun DesignEditorActivity.refreshAfterPhotoUpdate() {
    refreshEditor()
    loadDesign()
    onElementsChanged(currentElements())
}
