/*
 * Reads the email field and hands it to the activity's signInWithEmail together with three
 * callbacks, one per outcome, so the activity decides which path runs. The shared autoFillPassword
 * reference is read once when the email is submitted. It is then checked again when a recovery
 * dialog is dismissed, so the activity finishes only if a password was auto-filled.
 */
package com.dorderio.app

import com.dorderio.businesscards.R
import com.dorderio.core.util.setErrorFromResource
import com.dorderio.core.util.textOf
import kotlin.jvm.internal.Ref

/**
 * Handles email submission on the landing screen: reports an invalid email, handles an email
 * without an account, or signs in with a known one.
 */
class EmailSubmitHandler(
    private val activity: LandingActivity,
    private val autoFillPassword: Ref.ObjectRef<String?>
) {
    fun run() {
        // A submit does nothing once the sign-in views are gone.
        if (activity.isActive()) {
            var completeEmail = textOf(activity.emailField)

            // The lookup callback gets the reference itself rather than its current value, so the
            // dismiss check reads the element at dismissal time.
            activity.signInWithEmail(
                completeEmail,
                domainWhiteList = null,
                autoFillPassword = autoFillPassword.element,
                invalidEmail = { activity.showInvalidEmailMessage(it) },
                unknownEmail = { activity.handleEmailLookup(autoFillPassword, it) },
                knownEmail = { activity.signInWithEmail(it) }
            )
        }
    }

    companion object {
        private fun LandingActivity.showInvalidEmailMessage(email: String) {
            // An empty email gets the prompt to enter one, while any non-empty text that failed
            // validation gets the invalid-address message.
            LandingActivity.getErrorView(this).setErrorFromResource(
                if (email.isNotEmpty())
                    R.string.please_enter_a_valid_email_address
                else
                    R.string.please_enter_your_email
            )
        }

        private fun LandingActivity.handleEmailLookup(autoFillPassword: Ref.ObjectRef<String?>, email: String) {
            // In the recovery flow an unknown email ends in the can't-sign-in dialog; outside it,
            // the email goes on to verification.
            if (isRecoveryFlow) {
                showCantSignInDialog(
                    "email",
                    "user_does_not_exist_anymore",
                    email,
                    onDismiss = { autoFillPassword.finishIfAutoFilled(this) }
                )
            } else {
                showEmailVerification(email)
            }
        }

        /**
         * A null element leaves the landing screen open after the dialog closes.
         */
        private fun Ref.ObjectRef<String?>.finishIfAutoFilled(activity: LandingActivity) {
            if (element != null)
                activity.finish()
        }
    }
}
