/*
 * Shows the error. When removed is set, it first stops editor loading and refreshes the canvas.
 */
package com.dorderio.app.activity.main

class ImageErrorHandler(
    private val removed: Boolean,
    private val t: Throwable
) {
    fun handle(owner: DesignEditorActivity) {
        if (removed) {
            owner.setEditorLoading(false)
            owner.refreshCanvas()
        }
        owner.showError(t)
    }
}
