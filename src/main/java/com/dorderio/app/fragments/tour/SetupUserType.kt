/*
 * Tour dialog that asks what the user will mainly use the product for. It preselects a radio
 * button from the cached "dorderio_general_use" detail. After the dialog is built, it replaces the
 * positive button's click handling. Submitting validates the choice, shows progress and saves the
 * choice through updateUserDetails. On success it logs analytics, uses the setup incentive and
 * opens the next tour dialog, which depends on the chosen type.
 */
package com.dorderio.app.fragments.tour

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.AvailableAction
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.bind
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.showToastResFromFragment
import com.dorderio.core.util.toEnumName
import com.dorderio.core.util.toSerializedName

class SetupUserType : TourDialog() {
    override val screen = DialogScreen.SETUP_USER_TYPE
    override var selectedIndex = 0

    val userTypeGroup: RadioGroup by bind(R.id.rgUserType)

    private val descriptionView: TextView by bind(R.id.tvDescription)

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        setupIndicators()

        descriptionView.text =
            getStringWithArgs(R.string.what_are_you_planning_to_use_s_mostly_for_q, SupportContact.PRODUCT_NAME)

        // The first cached value is turned into an enum constant name. That name is passed to
        // valueOf, and the when maps each of the five constants to its radio button id.
        Cache.getDetails()?.get("dorderio_general_use")?.firstOrNull()?.toEnumName()?.let {
            userTypeGroup.check(
                UserType.valueOf(it).let {
                    when (it) {
                        UserType.PERSONAL -> R.id.rbPersonal
                        UserType.BUSINESS -> R.id.rbBusiness
                        UserType.EMPLOYER -> R.id.rbEmployer
                        UserType.CLIENTS -> R.id.rbClients
                        UserType.NONPROFIT -> R.id.rbNonprofit
                    }
                }
            )
        }
    }

    override val layoutId get() = R.layout.dialog_setup_user_type

    override fun setupDialogBuilder(db: AlertDialog.Builder) {
        // An empty listener is set here only so the positive button exists. onDialogCreated later
        // attaches the real handler through getButton, which stops a click from dismissing the
        // dialog before submission finishes.
        db.setPositiveButton(R.string.next) { _, _ -> }
    }

    override fun onDialogCreated(d: AlertDialog) {
        clearStartupPref()
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { submitSelection() }
    }

    private fun submitSelection() {
        if (hasActiveView()) {
            val group = userTypeGroup

            // checkedRadioButtonId is -1 while nothing is checked, so the user is asked to pick an
            // option.
            if (group.checkedRadioButtonId <= 0)
                showToastResFromFragment(R.string.select_an_option)
            // Ignore clicks while a request is already in progress
            else if (mainProgress?.visibility != View.VISIBLE) {
                setProgressVisibility(View.VISIBLE)

                // The checked button's position among the group's children is used as an index
                // into UserType.values(). If rbEmployer is the third child, values()[2] is chosen,
                // so the child order in the layout must match the enum's declaration order.
                val selectedType = UserType.values()[group.indexOfChild(group.findViewById(group.checkedRadioButtonId))]

                // The otherSuccess callback hides the progress indicator again and returns true.
                // The trailing block runs on success.
                activity?.updateUserDetails(
                    "dorderio_general_use" to selectedType.toSerializedName(),
                    otherSuccess = { _ ->
                        setProgressVisibility(View.GONE)
                        true
                    }
                ) {
                    Analytics.logEvent(
                        "dorderio_general_use",
                        mapOf("value" to selectedType.toSerializedName())
                    )

                    AvailableAction.useIncentive(Incentive.SETUP_START)

                    // PERSONAL continues to SETUP_PROJECTS. Every other type continues to
                    // SETUP_BUSINESS.
                    showDialog(if (selectedType == UserType.PERSONAL) DialogScreen.SETUP_PROJECTS else DialogScreen.SETUP_BUSINESS)
                }
            }
        }
    }
}
