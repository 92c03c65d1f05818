/*
 * Runs the email-and-password sign-in screen, which also switches into a forgot-password mode that
 * reuses the same button for a reset request. onCreate reads the recovery and forgot-password
 * flags before the views are wired in onViewCreated2. login and resetPassword read the fields and
 * report failures back onto them. showForgotPasswordMode and handleBackPressed toggle between the
 * two modes by showing or hiding the password, remember-me and forgot-password views and rebinding
 * loginButton. onSaveInstanceState stores which mode is active, using the forgot-password button's
 * visibility as the marker.
 */
package com.dorderio.app.activity.main

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.SignInActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.network.setRecoveryFlow
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.clearCookies
import com.dorderio.app.utilities.hasOnboarded
import com.dorderio.app.utilities.isBrandedBuild
import com.dorderio.app.utilities.isFinishLoggingIn
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.launchSignInTask
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.utilities.showKeyboardOn
import com.dorderio.app.utilities.showSupportDialog
import com.dorderio.app.utilities.test.signIn
import com.dorderio.core.base.colorToHexOpaque
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.putBoolean2
import com.dorderio.core.base.resolveColor
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.textColorPrimary
import com.dorderio.core.util.FieldErrorClearer
import com.dorderio.core.util.clearError
import com.dorderio.core.util.createAlertFromRes
import com.dorderio.core.util.createMessageAlert
import com.dorderio.core.util.okButton
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.parseHtmlText
import com.dorderio.core.util.setErrorFromResource
import com.dorderio.core.util.setFocusableView
import com.dorderio.core.util.setOnEnterKeyListener
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.textOf
import com.dorderio.businesscards.R
import kotlinx.coroutines.launch
import org.json.JSONObject

class LoginActivity : SignInActivity() {
    /**
     * The views are looked up lazily on first use, without locking, so they must only be touched
     * from the main thread after the layout is set.
     */
    val loginButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.bLogin) }
    val forgotPasswordButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.bForgotPassword) }
    private val emailField by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etEmail) }
    private val passwordField by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etPassword) }
    val rememberMeCheckBox by lazy(LazyThreadSafetyMode.NONE) { findViewById<CompoundButton>(R.id.cbRememberMe) }
    val passwordLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.tilPassword) }

    override val layoutResId get() = R.layout.activity_login

    @SuppressLint("SetTextI18n")
    override fun onViewCreated2(savedInstanceState: Bundle?) {
        setupSignInViews(savedInstanceState)

        // Registers loginButton with the imported signIn object's handles, and it is registered
        // again whenever the button changes role.
        signIn.button.signIn.let {
            it.set(loginButton)
        }

        signIn.button.forgotPassword.set(forgotPasswordButton)

        signIn.textField.email.set(emailField)
        signIn.textField.password.set(passwordField)

        // Captured once here and used again later by the forgot-password click listener.
        val iEmail = presetEmail

        iEmail?.let {
            // In a branded build a preset email hides the field, so validation errors cannot be
            // shown on it (see showEmailError). A non-empty preset also locks the field.
            if (isBrandedBuild)
                emailField.visibility = View.GONE

            emailField.setText(it)

            if (it.isNotEmpty())
                emailField.isEnabled = false

            // Focus the first field the user still has to fill in
            if (savedInstanceState == null)
                (if (it.isNotEmpty()) passwordField else emailField).onLaidOut {
                    // Waits for layout plus 100 ms before asking for the keyboard, and only on
                    // first creation, not after a configuration change.
                    runDelayed(100L) { showKeyboardOn(this@LoginActivity, this) }
                }
        }

        // Goes through callOnClick, so Enter runs whatever listener loginButton currently has.
        passwordField.setOnEnterKeyListener { loginButton.callOnClick() }
        passwordField.onTextChanged { _, _, _, _ ->
            passwordField.clearError()
        }
        // Restores the remember-me choice that login writes on every attempt, defaulting to
        // unchecked.
        rememberMeCheckBox.isChecked = getDefault().getBoolean("prefsKeyRememberMe", false)

        loginButton.setOnClickListener { login() }
        forgotPasswordButton.setOnClickListener {
            // In a branded build without a preset email, tapping this does nothing.
            if (isBrandedBuild) {
                if (iEmail != null) {
                    resetPassword(iEmail)
                }
            } else showForgotPasswordMode()
        }

        if (isBrandedBuild) {
            // Builds "question reset" with the question in the primary text colour and "reset"
            // underlined.
            forgotPasswordButton.text = """<font color="${colorToHexOpaque(textColorPrimary)}">${getStringRes(R.string.forgot_your_password_q)}</font> <u>${getStringRes(R.string.reset)}</u>""".parseHtmlText()
        }
    }

    override fun finish() {
        // Only clears the shared notification hooks if this screen left them paused.
        if (Dorderio.notificationsPaused) {
            Dorderio.notificationsPaused = false
            Dorderio.appChannel = null
            Dorderio.activityCallback = null
        }

        super.finish()
    }

    override fun handleBackPressed(): Boolean {
        if (super.handleBackPressed())
            return true

        // When no fragment is on the back stack and forgot-password mode is showing (password
        // hidden), back returns to sign-in mode and is consumed. Otherwise progress is hidden and
        // false lets the default back handling continue.
        if (supportFragmentManager.backStackEntryCount <= 0) {
            if (signInEnabled && passwordLayout.visibility == View.GONE) {
                setTitle(R.string.sign_in)

                passwordLayout.visibility = View.VISIBLE
                forgotPasswordButton.visibility = View.VISIBLE
                rememberMeCheckBox.visibility = View.VISIBLE

                if (!presetEmail.isNullOrEmpty())
                    emailField.isEnabled = false

                signIn.button.signIn.let {
                    it.set(loginButton)
                }

                (loginButton.layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0

                loginButton.setTextRes(R.string.sign_in)

                loginButton.setOnClickListener { login() }

                return true
            } else {
                // Cookies are cleared only for users who have not onboarded.
                progressVisibility = View.GONE

                if (!hasOnboarded)
                    clearCookies(false)
            }
        }

        return false
    }

    override fun setFocusable(focusable: Boolean) {
        emailField.setFocusableView(focusable)
        passwordField.setFocusableView(focusable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both the flag and setRecoveryFlow are set before super.onCreate runs.
        keepSignedIn = intent.getBooleanExtra(RECOVERY_FLOW_KEY, false)
        setRecoveryFlow(keepSignedIn)

        super.onCreate(savedInstanceState)

        setTitle(if (isFinishLoggingIn()) R.string.finish_logging_in else R.string.sign_in)

        // A restored bundle takes precedence over the intent. When the bundle exists but lacks the
        // key, getBoolean yields false and the intent extra is ignored.
        if ((savedInstanceState?.getBoolean(FORGOT_PASSWORD_KEY) ?: intent.getBooleanExtra(FORGOT_PASSWORD_KEY, false)))
            showForgotPasswordMode()
    }

    override fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdContinueWithEmail" -> {
                finish()
            }

            else -> super.onEventMainThread(event)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves true when the forgot-password button is hidden, which only happens in
        // forgot-password mode.
        outState.putBoolean(FORGOT_PASSWORD_KEY, forgotPasswordButton.visibility != View.VISIBLE)
    }

    fun showForgotPasswordMode() {
        setTitle(R.string.forgot_password)

        // Unlocks the email field even when it was preset, so a different address can be entered.
        emailField.isEnabled = true
        passwordLayout.visibility = View.GONE
        forgotPasswordButton.visibility = View.GONE
        rememberMeCheckBox.visibility = View.GONE

        signIn.button.resetPassword.let {
            it.set(loginButton)
        }

        (loginButton.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            forgotPasswordButton.paddingBottom

        loginButton.setTextRes(R.string.reset_password)

        loginButton.setOnClickListener {
            emailField.clearError()
            val email = emailField.textOf()
            // Unlike login, this checks the email format locally before any request is sent.
            if (email.isValidEmail())
                resetPassword(email)
            else
                emailField.setErrorFromResource(R.string.please_enter_a_valid_email_address)
        }
    }

    fun login() {
        // The remember-me preference is written before validation, so it persists even when the
        // attempt stops at an empty password.
        FieldErrorClearer.clearErrors(emailField, passwordField)

        getDefault().putBoolean2("prefsKeyRememberMe", rememberMeCheckBox.isChecked)

        // Only an empty password is rejected locally. The email is checked by the sign-in call,
        // which reports through the three callbacks below. Nothing happens when signInEnabled is
        // false.
        if (passwordField.textOf().isEmpty())
            passwordField.setErrorFromResource(R.string.please_enter_password)
        else if (signInEnabled) {
            launchSignInTask {
                // signInEnabled is checked again inside the task because state may change
                // between the click and the task running.
                if (signInEnabled)
                    signInWithEmailDefaults(
                        emailField.textOf(),
                        passwordField.textOf(),
                        onInvalidEmail = ::showEmailError,
                        onEmailNotFound = ::showEmailNotFound,
                        onIncorrectPassword = ::showIncorrectPassword
                    )
            }
        }
    }

    private fun showEmailError(email: String) {
        // In a branded build the email field may be hidden, so a toast is shown and the screen
        // closes. An empty email, for example "", gets the "please enter your email" text.
        if (isBrandedBuild) {
            showToastRes(if (email.isNotEmpty()) R.string.please_enter_a_valid_email_address
            else R.string.please_enter_your_email)

            finish()
        } else {
            emailField.setErrorFromResource(
                if (email.isNotEmpty()) R.string.please_enter_a_valid_email_address
                else R.string.please_enter_your_email
            )

            // Re-enabled so a preset, locked address can be corrected.
            emailField.isEnabled = true
        }
    }

    private fun showEmailNotFound(email: String) {
        if (isBrandedBuild) {
            showToastRes(R.string.email_not_found)

            finish()
        } else {
            emailField.setErrorFromResource(R.string.email_not_found)

            emailField.isEnabled = true
        }
    }

    private fun showIncorrectPassword(email: String) {
        passwordField.setErrorFromResource(R.string.incorrect_password)
    }

    fun resetPassword(email: String) {
        // Progress stays visible until the request in the coroutine returns. The coroutine is tied
        // to this activity's lifecycle.
        progressVisibility = View.VISIBLE

        lifecycleScope.launch {
            val jResponse = Dorderio.userRepository.requestPasswordReset(email)

            progressVisibility = View.GONE

            fun isSuccess() =
                if (isBrandedBuild) {
                    jResponse.status == 200
                } else {
                    (jResponse.result as JSONObject).optString("type") == "success"
                }

            if (jResponse.result != null && isSuccess()) {
                // The comparison with false leaves a null value unchanged.
                if (GoogleAuthentication.signUpEnabled == false) {
                    GoogleAuthentication.signUpEnabled = true
                }

                "${getStringRes(R.string.we_have_sent_an_email_to_your_specified_address_etc)}\n${getStringRes(R.string.if_you_are_having_trouble_locating_the_email_please_check_the_junk_folder)}".let {
                    createMessageAlert(
                        message = it,
                        init = { okButton { } }
                    ).showAlert()
                }
            } else if (jResponse.status == 429) {
                val color = resolveColor(R.color.gray_themed)

                showErrorLayout(
                    R.string.if_you_are_having_trouble_locating_the_email_please_check_the_junk_folder,
                    tint = color, infoText = android.R.string.ok
                )
            } else {
                // The server answered, but not with success, so the likely cause is a mistyped
                // address.
                if (jResponse.result != null) {
                    createAlertFromRes(
                        R.string.have_your_entered_your_email_correctly_q,
                        R.string.hmm,
                        { okButton { } },
                    ).showAlert()
                } else {
                    // The support dialog appears only while signUpEnabled is false; setting it
                    // to true means a later failure falls through to the generic error.
                    if (GoogleAuthentication.signUpEnabled == false && jResponse.status in 400..500) {
                        // Offer to contact support once for a failed request without a result
                        GoogleAuthentication.contactSupportEnabled = true
                        GoogleAuthentication.signUpEnabled = true

                        showSupportDialog(
                            tag = "email_sign_in_${jResponse.status}",
                            message = getStringWithArgs(
                                R.string.could_not_connect_to_s_servers,
                                SupportContact.serverName()
                            )
                        )
                    } else {
                        showGenericError()
                    }
                }
            }
        }
    }

    /** Signing in again to the account already on the device keeps it signed in meanwhile. */
    private var keepSignedIn = false

    /** Shows [message] (in [tint]) in an alert that [infoText] closes. */
    private fun showErrorLayout(@StringRes message: Int, tint: Int, @StringRes infoText: Int) {
        // The colour span covers the whole message. A null listener means the button only
        // dismisses the dialog.
        AlertDialog.Builder(this)
            .setMessage(SpannableString(getString(message)).apply { setSpan(ForegroundColorSpan(tint), 0, length, 0) })
            .setPositiveButton(infoText, null)
            .show()
    }

    companion object {
        /**
         * Both keys serve as intent extras, and FORGOT_PASSWORD also serves as the saved-state
         * key.
         */
        const val RECOVERY_FLOW_KEY = "RECOVERY_FLOW"
        const val FORGOT_PASSWORD_KEY = "FORGOT_PASSWORD"
    }
}
