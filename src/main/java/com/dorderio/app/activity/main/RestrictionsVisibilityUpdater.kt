/*
 * Suspending wrapper that only delegates to checkPrintableAndUpdateButtonVisibility on the
 * activity.
 */
package com.dorderio.app.activity.main

internal class RestrictionsVisibilityUpdater(private val activity: DesignEditorActivity) {

    suspend fun call() {
        activity.checkPrintableAndUpdateButtonVisibility()
    }
}
