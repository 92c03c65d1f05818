package com.dorderio.app.utilities

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.dorderio.businesscards.R

/**
 * Asks what to do with the PDF just picked: edit it ([onChoice] gets true) or only view it
 * (false). Closing the dialog does neither.
 */
fun Activity.pickPdfFile(onChoice: (forEditing: Boolean) -> Unit) {
    if (isFinishing) return
    AlertDialog.Builder(this)
        .setItems(arrayOf(getString(R.string.edit), getString(R.string.view))) { _, which -> onChoice(which == 0) }
        .show()
}
