/*
 * Shows an alert saying the selected file is missing and then passes null to the caller's
 * callback. The message joins two string resources with a blank line between them, and a third
 * resource gives the title.
 */
package com.dorderio.app.utilities

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.Project
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.AlertBuilder
import com.dorderio.core.util.createMessageAlert
import com.dorderio.core.util.setPositiveButton
import com.dorderio.core.util.showAlert

suspend fun showMissingFileAlert(context: Context, callback: suspend (Project?) -> Unit) {
    context.createMessageAlert("${getStringRes(R.string.file_was_moved_removed_or_renamed)}\n\n${getStringRes(R.string.please_upload_the_file_again)}", getStringRes(R.string.the_selected_file_seems_to_be_missing), fun AlertBuilder<out AlertDialog>.() {
        showMissingFileDialog()
    }).showAlert()
    // Null tells the caller to take its missing-project path.
    callback(null)
}

/**
 * Gives the dialog a single positive button whose action is empty.
 */
private fun AlertBuilder<out AlertDialog>.showMissingFileDialog() {
    setPositiveButton { }
}
