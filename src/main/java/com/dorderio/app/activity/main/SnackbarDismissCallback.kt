/*
 * Clears the activity's restored-connection snackbar reference on dismissal, then removes itself
 * from that snackbar.
 */
package com.dorderio.app.activity.main

import com.google.android.material.snackbar.Snackbar

class SnackbarDismissCallback(
private val activity: DesignEditorActivity
) : Snackbar.Callback() {
override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
activity.connectionRestoredSnackbar = null
transientBottomBar?.removeCallback(this)
}
}
