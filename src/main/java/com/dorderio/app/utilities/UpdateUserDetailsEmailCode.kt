/*
 * Submits an email-change code with the user's password and responds to the result inside the code
 * dialog. On success it stores the new email and a token, sets the shared success flag, closes the
 * dialog and continues into updateUserDetails with the caller's pending details and callbacks. On
 * failure it hides the progress view and picks a message from the status.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.ResourceMessageHelper
import com.dorderio.businesscards.R
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.putString2
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.getTextInputLayout
import com.dorderio.core.util.showToast
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun submitEmailCode(
    email: String,
    code: String,
    userPassword: String,
    success: Ref.BooleanRef,
    dialog: AlertDialog,
    context: Context,
    details: Array<Pair<String, String>>,
    username: String?,
    profilePicture: String?,
    joParams: JSONObject?,
    callback: ((ApiResult<Any>) -> Boolean)?,
    andDo: (() -> Unit)?,
    progressMain: View,
    etPassword: EditText
) {
    val result = Dorderio.userRepository.setEmail(email, code, userPassword)

    if (result.success) {
        getDefault().putString2("user_email", email)
        // Set through the Ref so the caller can still see that the change succeeded after this
        // suspend call returns.
        success.element = true

        // A null or empty token makes the repository refresh the token, so an empty value is never
        // stored.
        val token = (result.result as JSONObject?)?.optString("token")
        if (token.isNullOrEmpty())
            Dorderio.userRepository.refreshToken()
        else
            getDefault().putString2("prefsKeyJwtToken", token)

        dismissSafely(dialog)

        context.updateUserDetails(*details, username = username, profilePicture = profilePicture, joParams = joParams, callback = callback, andDo = andDo)
    } else {
        progressMain.isVisible = false

        when {
            result.status == 401 -> {
                // On a 401 status, the neutral button and the password field are shown so the user
                // can enter the password again.
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.isVisible = true
                etPassword.getTextInputLayout()?.isVisible = true
                ResourceMessageHelper.showMessage(R.string.incorrect_password, context)
            }

            result.status == 409 -> showToast(context, getStringWithArgs(R.string.such_email_already_exists_on_s, ProjectActionHandlerV.supportDomain))
            result.status == 400 -> ResourceMessageHelper.showMessage(R.string.the_code_you_entered_is_incorrect, context)
            else -> context.showDefaultError()
        }
    }
}
