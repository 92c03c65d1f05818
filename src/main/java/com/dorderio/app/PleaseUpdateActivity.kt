/*
 * Shows a modal prompt asking the user to update the app; choosing update hands off to updateApp
 * and finishes the screen in its callback, while any other dismissal finishes it at once.
 */
package com.dorderio.app

import android.os.Bundle
import com.dorderio.app.utilities.updateApp
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showAlertDialog
import kotlin.jvm.internal.Ref

class PleaseUpdateActivity : ContainerActivity() {
    override val toolbarMode get() = ContainerActivity.ToolbarMode.NO_TOOLBAR

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays true unless the user picks "update now", so dismissing the dialog closes the screen
        val ref = Ref.BooleanRef()
        ref.element = true
        val activity = this
        alertCompat(com.dorderio.businesscards.R.string.this_feature_requires_a_newer_version_of_the_app_please_update_before_continuing) {
            positiveButton(com.dorderio.businesscards.R.string.update_now) {
                ref.element = false
                activity.updateApp { activity.finish() }
            }

            negativeButton(com.dorderio.businesscards.R.string.update_later) { }
        }.showAlertDialog()?.apply {
            // Outside taps are ignored, so a stray touch cannot dismiss the prompt and close the
            // screen.
            setCanceledOnTouchOutside(false)
            setOnDismissListener {
                // The flag check keeps a dismiss after choosing update from finishing before
                // updateApp calls back.
                if (ref.element)
                    activity.finish()
            }
        }
    }
}
