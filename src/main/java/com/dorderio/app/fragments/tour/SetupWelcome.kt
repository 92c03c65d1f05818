/*
 * First dialog of the setup tour, which greets the user by name and asks whether to customize the
 * app. Yes runs openCustomizeFlow, which restarts the app when a pending language code is stored
 * and then opens the next dialog. That dialog depends on whether the user is a business user. No
 * only closes the dialog.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.getUserName
import com.dorderio.app.utilities.isBusinessUser
import com.dorderio.app.utilities.restartApp
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.lazyView

class SetupWelcome : TourDialog() {

    override val screen get() = DialogScreen.SETUP_WELCOME

    private val titleView = lazyView<TextView>(R.id.tvTitle)
    private val descriptionView = lazyView<TextView>(R.id.tvDescription)
    private val messageView = lazyView<TextView>(R.id.tvMessage)

    fun openCustomizeFlow() {
        // A non-empty pending language code causes a restart first. If there is no host activity,
        // the method returns here and no dialog opens.
        if (usagePrefs.getString("prefsKeyPendingLanguageCode").isNotEmpty()) {
            val activity = activity ?: return
            restartApp(activity)
        }

        // Business users get the result of SupportContact.emails.E2(); all other users get
        // SETUP_USER_TYPE.
        showDialog(
            if (isBusinessUser()) SupportContact.emails.E2()
            else DialogScreen.SETUP_USER_TYPE
        )
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        setupIndicators()

        titleView.value.text = getStringWithArgs(R.string.welcome_s, getUserName())
        // SupportContact.name is inserted into both the description and the message strings.
        descriptionView.value.text = getStringWithArgs(R.string.we_would_like_to_customize_s_to_your_needs, SupportContact.name)
        messageView.value.text = getStringWithArgs(R.string.do_you_have_a_minute_to_make_s_perfect_for_you_q, SupportContact.name)
    }

    override val layoutId = R.layout.dialog_setup_welcome

    override fun onBuildDialog(db: AlertDialog.Builder) {
        db.setPositiveButton(R.string.yes_lets_customize) { _, _ -> openCustomizeFlow() }
        // The empty listener still adds a No button. Tapping it only closes the dialog, through
        // AlertDialog's default dismissal.
        db.setNegativeButton(R.string.no) { _, _ -> }
    }
}
