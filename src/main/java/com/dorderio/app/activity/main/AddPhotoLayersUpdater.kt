/*
 * Refreshes the editor UI, clears the selection, then reloads its layers.
 */
package com.dorderio.app.activity.main

class AddPhotoLayersUpdater {
    suspend operator fun invoke(activity: DesignEditorActivity) {
        activity.updateUi()
        activity.clearSelection()
        activity.setLayers(activity.layersOf())
    }
}
