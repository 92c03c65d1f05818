/*
 * Lead-capture dialog asking for an optional phone number and a required email. Input listeners
 * strip leading zeros as the user types. submitLead validates the fields, shows progress, sends
 * both values through updateUserDetails, and on success logs analytics and dismisses. It runs from
 * the positive button and whenever the email field loses focus. The submitted flag then decides on
 * dismiss whether to finish the activity or open the onboarding intro.
 */
package com.dorderio.app.fragments.tour

import androidx.core.widget.doAfterTextChanged
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.FieldErrorClearer
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.addAfterTextChangedListener
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.parseHtmlText
import com.dorderio.core.util.setErrorFromResource
import com.dorderio.core.util.setOnFocusLostListener
import com.dorderio.core.util.textOrEmpty

@StabilityInferred(parameters = 0)
class SetupLead : TourDialog() {

  override val screen = DialogScreen.SETUP_LEAD

  override val selectedIndex: Int = 2

  private val closeButton: View by FragmentLazyView<View>(this, R.id.bClose)
  private val titleView: TextView by FragmentLazyView<TextView>(this, R.id.tvTitle)
  private val phoneNumberField: EditText by FragmentLazyView<EditText>(this, R.id.etPhoneNumber)
  val countryCodeField: EditText by FragmentLazyView<EditText>(this, R.id.etPhoneCountryCode)
  private val emailField: EditText by FragmentLazyView<EditText>(this, R.id.etEmail)

  private fun submitLead() {
    // Errors are cleared first so only this pass's problems show. All checks run before the
    // decision, so every invalid field is marked at once.
    FieldErrorClearer.clearErrors(countryCodeField, phoneNumberField, emailField)

    var invalid = false

    val countryCode = countryCodeField.textOrEmpty
    val phoneNumber = phoneNumberField.textOrEmpty
    val email = emailField.textOrEmpty

    // A country code is required only when a phone number is given.
    if (countryCode.isEmpty() && phoneNumber.isNotEmpty()) {
      countryCodeField.setErrorFromResource(R.string.please_specify)
      invalid = true
    }

    // A non-empty phone number needs at least 4 characters; leaving it empty is allowed.
    if (phoneNumber.isNotEmpty() && phoneNumber.length < 4) {
      phoneNumberField.setErrorFromResource(R.string.please_specify)
      invalid = true
    }

    if (email.isEmpty() || !email.isValidEmail()) {
      emailField.setErrorFromResource(R.string.please_enter_a_valid_email_address)
      invalid = true
    }

    // Nothing is sent while the progress indicator is visible, so a second tap or focus loss
    // during a request does not send again.
    if (!invalid && mainProgress?.visibility != View.VISIBLE) {
      submitted = true
      // For example, country code 44 and number 20123 give "+44 20123"; with no number, an empty
      // string is sent.
      val fullPhoneNumber = if (phoneNumber.isNotEmpty()) "+$countryCode $phoneNumber" else ""
      val fullPhoneNumberKey = "company_phone_number"
      val emailKey = "company_email"

      setProgressVisibility(View.VISIBLE)
      // The reason defaults to Warm start when the arguments lack argReason.
      val reason = ensureArguments().getString("argReason") ?: "Warm start"
      // On error, the progress is hidden and true is returned to updateUserDetails.
      activity?.updateUserDetails(
        fullPhoneNumberKey to fullPhoneNumber,
        emailKey to email,
        onError = { _ ->
          setProgressVisibility(View.GONE)
          true
        }
      ) {
        // The phone event is logged only when a number was sent; the email event is logged on
        // every success.
        if (fullPhoneNumber.isNotEmpty())
          Analytics.logEvent(fullPhoneNumberKey, mapOf("reason" to reason))
        Analytics.logEvent(emailKey, mapOf("reason" to reason))

        dismiss()
      }
    }
  }

  /**
   * Set when a valid submit starts, and read by onDismiss.
   */
  private var submitted = false

  override fun onViewCreated2(savedInstanceState: Bundle?) {
    setupIndicators()

    closeButton.setOnClickListener { dismiss() }

    titleView.text = getStringRes(R.string.our_business_solution_we_brand_may_be_suitable_for_your_organization).parseHtmlText()

    countryCodeField.doAfterTextChanged { editable ->
      val countryCode = editable ?: return@doAfterTextChanged
      // Country codes never start with 0, and "10"/"11" are reduced to "1"
      when {
        // Editing the Editable inside the listener triggers it again, so leading zeros are removed
        // one per pass; for example, 007 becomes 07 and then 7.
        countryCode.startsWith('0') -> countryCode.delete(0, 1)
        countryCode.startsWith("10") || countryCode.startsWith("11") -> countryCode.delete(1, 2)
      }
    }

    phoneNumberField.doAfterTextChanged { editable ->
      val phoneNumber = editable ?: return@doAfterTextChanged
      // The same repeated trimming removes every leading zero of the local number.
      if (phoneNumber.startsWith('0'))
        phoneNumber.delete(0, 1)
    }

    // Losing focus on the email field submits, so validation errors show without pressing submit.
    emailField.setOnFocusLostListener { submitLead() }
  }

  override val layoutRes = R.layout.dialog_setup_lead

  /**
   * Acts only when shouldShowWelcome holds: after a submit the activity finishes, otherwise the
   * onboarding intro opens. super runs last in every case.
   */
  override fun onDismiss() {
    if (shouldShowWelcome()) {
      if (submitted)
        activity?.finish()
      else
        openScreen(Screen.BUSINESS_ONBOARDING_INTRO)
    }

    super.onDismiss()
  }

  override fun setupDialogBuilder(db: AlertDialog.Builder) {
    // The empty handler only creates the button. setupDialog then sets a listener on the button
    // itself, which stops AlertDialog from closing automatically, so the dialog closes only
    // through submitLead's success path.
    db.setPositiveButton(R.string.submit) { _, _ -> }
  }

  override fun setupDialog(d: AlertDialog) {
    clearStartupPref()
    d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { submitLead() }
  }
}
