/*
 * Runs a tour dialog that asks the user to confirm their account e-mail, with buttons to resend
 * the validation e-mail, change the address, or skip, where skip is left out in the PDF flow. The
 * close button fetches the user status again. Once the validated preference is true, it completes
 * the VALIDATE incentive, refreshes details for non-premium users, posts an event and dismisses.
 * Changing the address updates the account, and the brand kit e-mail when that applies, before a
 * new validation e-mail is requested. A visible main progress view works as a busy flag that
 * blocks requests from overlapping.
 */
package com.dorderio.app.fragments.tour

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.AvailableAction
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Incentive
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.fetchUserStatus
import com.dorderio.app.utilities.isPremiumUser
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.pdfFlowByDefault
import com.dorderio.app.utilities.refreshUserDetails
import com.dorderio.app.utilities.refreshUserIncentives
import com.dorderio.app.utilities.requestValidationEmail
import com.dorderio.app.utilities.showErrorToast
import com.dorderio.app.utilities.skipValidationIncentive
import com.dorderio.app.utilities.updateUserEmail
import com.dorderio.businesscards.R
import com.dorderio.core.base.booleanValue
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.prefs
import com.dorderio.core.base.stringValue
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.activityExtra
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.showInputDialog
import com.dorderio.core.util.showToastResFromFragment
import com.dorderio.core.util.toolbarActivity

class SetupEmailValidation : TourDialog() {
    override val screen = DialogScreen.SETUP_EMAIL_VALIDATION

    private val messageView: TextView by FragmentLazyView<TextView>(this, R.id.tvTitle)
    private val descriptionView: TextView by FragmentLazyView<TextView>(this, R.id.tvDescription)
    val closeButton: TextView by FragmentLazyView<TextView>(this, R.id.bClose)
    /**
     * Holds the last loading flag passed to setSetupLoading and is returned as showSetup.
     */
    private var cancelable = false
    private var pdfFlow = false
    val titleImageLayout: View by FragmentLazyView<View>(this, R.id.llTitleImage)

    override val layoutRes get() = R.layout.dialog_setup_email_validation

    override fun setSetupLoading(loading: Boolean) {
        cancelable = loading
    }

    override val showSetup get() = cancelable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The PDF flow is on when the default says so or when the argPdfFlow argument is true; a
        // missing argument or bundle counts as false.
        pdfFlow = pdfFlowByDefault() || arguments?.getBoolean("argPdfFlow") == true
    }

    override fun buildDialog(db: AlertDialog.Builder) {
        // Clicks on the positive and neutral buttons are handled in onDialogCreated
        db.setPositiveButton(R.string.resend_email) { _, _ -> }

        db.setNeutralButton(R.string.change_email_address) { _, _ -> }

        // Without the negative button, the PDF flow offers only resend, change address and the
        // close button.
        if (!pdfFlow) {
            db.setNegativeButton(R.string.skip_this_for_now) { _, _ -> }
        }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        titleImageLayout.visibility = View.GONE

        messageView.text = getStringWithArgs(R.string.weve_sent_a_message_to_s, prefs().stringValue("user_email"))

        // The incentive text shows only outside the PDF flow, when the incentive is not skipped
        // and the user is not premium; every other case shows the mailbox instruction and relabels
        // the close button Done.
        if (!pdfFlow && !skipValidationIncentive() && !isPremiumUser) {
            descriptionView.text = getStringWithArgs(R.string.d_premium_templates_will_be_added_to_your_account_on_validate, Incentive.VALIDATE.reward)
        } else {
            descriptionView.text =
                getStringWithArgs(R.string.to_proceed_check_mailbox_for_s_and_validate, getStringRes(R.string.noreply_at_app_com))
            closeButton.setTextRes(R.string.done)
        }
        closeButton.setOnClickListener {
            checkIfValidated()
        }
    }

    override fun onDialogCreated(d: AlertDialog) {
        super.onDialogCreated(d)

        // Setting the listener on the created button replaces AlertDialog's default handler that
        // dismisses the dialog, so resending or changing the address keeps it open.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            toolbarActivity?.requestValidationEmail()
        }

        d.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener {
            showInputDialog(
                R.string.change_email_address,
                R.string.e_mail,
                text = prefs().stringValue("user_email"),
                inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            ) {
                // The lambda returns null for a valid address after starting the update, or the
                // string resource to show when the address is invalid.
                if (it.isValidEmail()) {
                    sendValidationEmail(it)
                    null
                } else R.string.please_enter_a_valid_email_address
            }
        }
    }

    fun sendValidationEmail(email: String) {
        // While the progress view is visible, a request is in flight and repeated taps are
        // ignored.
        if (mainProgress?.visibility != View.VISIBLE) {
            setMainProgressVisibility(View.VISIBLE)
            val details = Cache.details
            val brandKitEmail = details?.get(BrandKitField.EMAIL.key)?.firstOrNull()
            activity?.updateUserEmail(
                // The brand kit e-mail is only updated when it is unset or matches the current account e-mail
                if (details != null && (brandKitEmail == null || brandKitEmail == prefs().stringValue("user_email")))
                    arrayOf(BrandKitField.EMAIL.key to email)
                else
                    arrayOf(),
                email,
                onError = { _ ->
                    setMainProgressVisibility(View.GONE)
                    true
                },
                onSuccess = {
                    setMainProgressVisibility(View.VISIBLE)
                    showToastResFromFragment(R.string.email_changed)
                    toolbarActivity?.requestValidationEmail { sent ->
                        setMainProgressVisibility(View.GONE)
                        // The shown address changes to the new one only when the resend reports
                        // success; progress is hidden either way.
                        if (sent)
                            messageView?.text = getStringWithArgs(R.string.weve_sent_a_message_to_s, email)
                    }
                }
            )
        }
    }

    fun checkIfValidated() {
        if (mainProgress?.visibility != View.VISIBLE) {
            setMainProgressVisibility(View.VISIBLE)
            // Validation counts only when the fetch succeeded and the stored validated preference
            // is now true; a successful fetch with validated still false asks the user to
            // validate, and a failed fetch shows a generic error.
            fetchUserStatus(activity) { success ->
                if (success && prefs().booleanValue("validated")) {
                    AvailableAction.complete(Incentive.VALIDATE)
                    if (!isPremiumUser) {
                        refreshUserDetails(activity)
                        refreshUserIncentives(activity)
                    }
                    showToastResFromFragment(R.string.validation_success)
                    BusEvent("cmdEmailValidated", activityExtra.toInt()).postDelayed()
                    // Progress stays visible on success because the dialog is dismissed straight
                    // away.
                    dismiss()
                } else {
                    setMainProgressVisibility(View.GONE)
                    if (success)
                        showToastResFromFragment(R.string.validate_your_email)
                    else
                        showErrorToast()
                }
            }
        }
    }
}
