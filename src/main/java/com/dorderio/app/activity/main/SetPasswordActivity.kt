/*
 * Lets the user pick a new password, checks it on the device and sends it with a reset token to
 * the user repository. onCreateView wires the views: typing in a field clears that field's error,
 * and the keyboard action on the repeat field acts as a button tap. setPassword runs both checks
 * and calls the repository only when both pass. The call runs in lifecycleScope, so it is
 * cancelled when the activity is destroyed. Success closes the screen, and each kind of failure
 * shows its own message.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.test.register
import com.dorderio.app.utilities.test.signIn
import com.dorderio.app.utilities.showError
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.textString
import com.dorderio.core.util.onAction
import com.dorderio.core.util.clearError
import com.dorderio.core.util.setErrorFromResource
import com.dorderio.core.util.setErrorText
import com.dorderio.core.util.showToastRes
import kotlinx.coroutines.launch
import kotlin.LazyThreadSafetyMode

class SetPasswordActivity : ToolbarActivity() {

    companion object {
        /**
         * Counted in characters: a 7-character password is rejected and an 8-character one is
         * accepted.
         */
        const val MIN_PASSWORD_LENGTH = 8
    }

    /**
     * These views are looked up on first use, after the layout exists; NONE skips locking because
     * every use shown here runs on the main thread.
     */
    val setPasswordButton: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bSetPassword) }
    private val passwordField: EditText by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.etPassword) }
    val repeatPasswordField: EditText by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.etRepeatPassword) }

    override val layoutId: Int get() = R.layout.activity_set_password

    override fun onCreateView(savedInstanceState: Bundle?) {
        register.textField.password.set(passwordField)
        register.textField.repeatPassword.set(repeatPasswordField)
        signIn.button.forgotPassword.set(setPasswordButton)

        passwordField.onTextChanged { _, _, _, _ -> passwordField.clearError() }
        repeatPasswordField.onTextChanged { _, _, _, _ -> repeatPasswordField.clearError() }

        // Going through callOnClick means the keyboard action takes exactly the same path as
        // tapping the button.
        repeatPasswordField.onAction { setPasswordButton.callOnClick() }

        setPasswordButton.setOnClickListener {
            setPassword()
        }
    }

    fun setPassword() {
        val password = passwordField.textString()
        val repeatPassword = repeatPasswordField.textString()

        // Failures are collected instead of returning early, so both fields can show errors at
        // once; for example, "abc" repeated as "abd" flags both fields.
        var dismiss = false

        if (password.length < MIN_PASSWORD_LENGTH) {
            passwordField.setErrorText(getStringWithArgs(R.string.password_must_contain_at_least_d_characters, MIN_PASSWORD_LENGTH))
            dismiss = true
        }

        if (repeatPassword != password) {
            repeatPasswordField.setErrorFromResource(R.string.passwords_dont_match)
            dismiss = true
        }

        if (!dismiss)
            lifecycleScope.launch {
                setProgressVisibility(View.VISIBLE)

                // The reset token comes as the "item" extra. An absent token still goes through as
                // "invalid", so the server rejects it and the user gets the expired-link message
                // instead of a crash.
                val result = Dorderio.userRepository.resetPassword(itemExtra ?: "invalid", password, repeatPassword)

                setProgressVisibility(View.GONE)

                if (result.success) {
                    showToastRes(R.string.finished)

                    finish()
                } else if (result.status == 400) {
                    showToastRes(R.string.link_has_expired)
                } else {
                    // Recoverable failures point the user to the connection, and any other failure
                    // falls back to the generic error display.
                    if (result.recoverable)
                        showToastRes(R.string.please_check_your_connection)
                    else
                        showError()
                }
            }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.reset_password)
    }
}
