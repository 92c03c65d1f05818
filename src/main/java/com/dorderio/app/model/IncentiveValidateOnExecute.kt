/*
 * Acts on the outcome of an incentive's validation. A failure shows an error. Success goes to the
 * incentive callback when the stored "validated" flag is set, and otherwise opens the email
 * validation dialog.
 */
package com.dorderio.app.model

import com.dorderio.app.DialogScreen
import com.dorderio.app.utilities.showError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.defaultPreferences
import com.dorderio.core.base.getBoolean
import com.dorderio.core.util.putArguments
import com.dorderio.core.util.withId

class IncentiveValidateOnExecute(
    private val activity: ToolbarActivity,
    private val callerId: Int,
    private val validate: Incentive.VALIDATE
) {
    operator fun invoke(validated: Boolean) {
        // Stops here when the activity is gone, so no UI is touched.
        if (!activity.isAlive())
            return

        if (!validated)
            activity.showError()
        else if (defaultPreferences().getBoolean("validated"))
            validate.onValidated(activity, callerId)
        else {
            val fragment = DialogScreen.SETUP_EMAIL_VALIDATION.create()
            fragment.putArguments("argPdfFlow" to true)
            // The caller's id goes on the dialog so its result can be routed back.
            fragment.withId(callerId.toLong())
            activity.showDialog(fragment)
        }
    }
}
