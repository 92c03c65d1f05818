package com.dorderio.app.activity.main

import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.showToastRes
import kotlinx.coroutines.launch

/**
 * Registration for apps that validate the e-mail address first: before the account is created, a
 * code is sent to the address and the user types it in. The code goes with the registration.
 */
class RegisterValidatedActivity : RegisterActivity() {

    /** The code the user entered for the address in [validatedEmail]. */
    private var validationCode: String? = null
    private var validatedEmail: String? = null

    override fun submitRegistration(languageCode: String, countryCode: String, emailConsent: Boolean, validationCode: String?) {
        val email = etEmail.text.toString().trim()
        val code = validationCode ?: this.validationCode?.takeIf { validatedEmail == email }

        if (code != null || email.isEmpty()) {
            super.submitRegistration(languageCode, countryCode, emailConsent, code)
            return
        }

        lifecycleScope.launch {
            val response = Dorderio.userRepository.requestEmailValidation(email)
            if (!response.success) {
                showToastRes(R.string.please_check_your_connection)
                return@launch
            }
            askForCode(email) { entered ->
                this@RegisterValidatedActivity.validationCode = entered
                validatedEmail = email
                super.submitRegistration(languageCode, countryCode, emailConsent, entered)
            }
        }
    }

    // A registration the server turned down may have carried a wrong code: the next submit asks for a new one.
    override fun cancelSignIn(flow: String, newUser: Boolean) {
        validationCode = null
        super.cancelSignIn(flow, newUser)
    }

    private fun askForCode(email: String, onCode: (String) -> Unit) {
        val field = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setHint(R.string.enter_code)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.validate_your_email)
            .setMessage(getStringWithArgs(R.string.to_proceed_check_mailbox_for_s_and_validate, email))
            .setView(field)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val code = field.text.toString().trim()
                if (code.isEmpty())
                    showToastRes(R.string.the_code_you_entered_is_incorrect)
                else
                    onCode(code)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        lifecycleScope.launch { showKeyboardAfterLayout(field) }
    }
}
