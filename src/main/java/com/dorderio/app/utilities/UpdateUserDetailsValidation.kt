/*
 * Shows a dialog that asks for an email validation code and the password, after first requesting
 * that the code be sent. invoke builds and shows the dialog, then requests the code. Only if that
 * request succeeds, or is rate-limited, does it wire the submit, resend and keyboard buttons. The
 * progress view acts as a busy flag: submit and resend do nothing while it is visible. The shared
 * success flag is set by submitEmailCode before it dismisses the dialog, so onDismiss reports a
 * cancellation only when validation did not go through.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.test.editProfile
import com.dorderio.app.utilities.test.settings
import com.dorderio.businesscards.R
import com.dorderio.core.base.formattedString
import com.dorderio.core.base.stringResource
import com.dorderio.core.util.alertWithView
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.findFragmentActivity
import com.dorderio.core.util.findInputLayout
import com.dorderio.core.util.html
import com.dorderio.core.util.inflate
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.textValue
import com.dorderio.core.util.toast

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class UpdateUserDetailsValidation(
    private val context: Context?,
    private val currentPassword: String?,
    private val email: String,
    private val callback: ((callbackResult: ApiResult<Any>) -> Boolean)?,
    private val details: Array<Pair<String, String>>,
    private val username: String?,
    private val profilePicture: String?,
    private val joParams: JSONObject?,
    private val andDo: (() -> Unit)?
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // The cast throws for any context that is not an Activity.
        val contentView = (context as Activity).inflate(R.layout.dialog_email_validation_code)
        val etCode = contentView.findViewById<TextView>(R.id.etCode)
        val etPassword = contentView.findViewById<EditText>(R.id.etPassword)

        // Stores the code and password views in editProfile's text-field references.
        editProfile.textField.code.set(etCode)
        editProfile.textField.currentPassword.set(etPassword)

        val progress = contentView.findViewById<View>(R.id.progressMain)

        // When the current password is already known, it is filled in and its input layout is
        // hidden, so the user only types the code.
        if (!currentPassword.isNullOrEmpty()) {
            etPassword.setText(currentPassword)
            etPassword.findInputLayout()?.isVisible = false
        }

        // The builder's button handlers do nothing; real handlers are attached to the shown
        // dialog's buttons below. A null from showAlert ends the flow.
        val dialog = context.alertWithView(
            stringResource(R.string.validate_your_email),
            contentView,
            formattedString(R.string.check_your_email_sent_to_s_etc, email).html()
        ) {
            positiveButton(R.string.action_continue) {}
            negativeButton(R.string.resend_code) {}
            neutralButton(R.string.reset_password) {}
        }.showAlert(
            negativeButtonKey = settings.button.resendCode.key,
            neutralButtonKey = settings.button.resetPassword.key
        ) ?: return

        // A mutable holder lets the launched submit coroutine set the flag that the dismiss
        // listener later reads.
        val success = Ref.BooleanRef()

        val result = Dorderio.userRepository.requestEmailValidation(email)
        // A 429 (too many requests) result still lets the user enter a code
        if (!result.success && result.status != 429) {
            // The dismiss listener is not attached yet, so this dismissal does not trigger
            // onDismiss; the callback gets the real failure instead.
            dialog.dismissSafely()

            if (callback?.invoke(result) != false)
                context?.showErrorDialog()
        } else {
            // Hiding the progress view unlocks the submit and resend buttons.
            progress.isVisible = false

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                validateAndSubmitCode(etCode, etPassword, context, progress, success, dialog, it)
            }

            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener {
                resendCode(context, progress, it)
            }

            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).apply {
                // Password reset is offered only when no current password was supplied.
                if (!currentPassword.isNullOrEmpty())
                    isVisible = false

                setOnClickListener {
                    hideKeyboard(context, progress, it)
                }
            }

            // Fires for every dismissal, including back presses and outside taps.
            dialog.setOnDismissListener {
                onDismiss(success, callback)
            }
        }
    }

    // Reports the dismissal to the callback unless the validation went through
    private fun onDismiss(success: Ref.BooleanRef, callback: ((callbackResult: ApiResult<Any>) -> Boolean)?) {
        if (!success.element)
            // A null result with status 100 tells the callback the dialog closed without
            // validation; the callback's return value is ignored.
            callback?.invoke(ApiResult(null, 100))
    }

    private fun hideKeyboard(context: Context, progress: View, it: View) {
        com.dorderio.core.base.hideKeyboard(progress)
    }

    private fun resendCode(context: Context, progress: View, it: View) {
        // A visible progress view means a request is already running, so repeat taps do not start
        // overlapping requests.
        if (progress.isVisible)
            return

        progress.isVisible = true

        // If the context has no fragment activity, nothing is launched.
        context.findFragmentActivity()?.lifecycleScope?.launch {
            val result = Dorderio.userRepository.requestEmailValidation(email)
            progress.isVisible = false
            // As with the first request, a 429 shows no error.
            if (!result.success && result.status != 429)
                context?.showErrorDialog()
        }
    }

    private fun validateAndSubmitCode(
        etCode: TextView,
        etPassword: EditText,
        context: Context,
        progress: View,
        success: Ref.BooleanRef,
        dialog: AlertDialog,
        it: View
    ) {
        val code = etCode.textValue()
        val password = etPassword.textValue()

        // The checks run in order, code first and then password; each failure shows a toast and
        // sends nothing.
        if (code.isEmpty())
            context.toast(R.string.enter_code)
        else if (password.isEmpty())
            context.toast(R.string.please_enter_password)
        else if (!progress.isVisible) {
            progress.isVisible = true

            context.findFragmentActivity()?.lifecycleScope?.launch {
                // Sets the success flag before dismissing on success, so the dismiss listener skips
                // the cancellation callback; hides the progress view on failure.
                submitEmailCode(email, code, password, success, dialog, context, details, username, profilePicture, joParams, callback, andDo, progress, etPassword)
            }
        }
    }
}
