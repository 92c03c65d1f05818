package com.dorderio.app.utilities

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.dorderio.businesscards.R

/**
 * Tells the user that [feature] is not available in this version of the app. [finishOnClose] closes the activity
 * once the dialog is dismissed; [offerUpdate] adds a button that opens the app's store page.
 */
fun Activity?.showUnavailableDialog(feature: String, finishOnClose: Boolean, offerUpdate: Boolean) {
    val activity = this?.takeUnless { it.isFinishing } ?: return

    AlertDialog.Builder(activity)
        .setTitle(feature)
        .setMessage(R.string.this_feature_requires_a_newer_version_of_the_app_please_update_before_continuing)
        .setNegativeButton(android.R.string.ok, null)
        .apply {
            if (offerUpdate)
                setPositiveButton(R.string.update_action) { _, _ ->
                    activity.openUrl("https://play.google.com/store/apps/details?id=${activity.packageName}")
                }
        }
        .setOnDismissListener {
            if (finishOnClose)
                activity.finish()
        }
        .show()
}
