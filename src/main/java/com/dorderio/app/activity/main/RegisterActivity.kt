/*
 * Runs the email registration screen and hands social sign-ins on to the shared sign-in flow. The
 * user's name, email and password are checked on the device first. The name is then split into
 * first and last name, and the sign-up request is sent to the auth server. A success either logs
 * in with the returned token or saves the returned user on a background thread. A conflict answer
 * tries to sign in to the existing account instead. For Google and Facebook, when explicit consent
 * is needed, the checkbox states and locale tags go to SocialRegisterActivity; otherwise the user
 * picks language and country and the sign-in continues here.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.SignInActivity
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.logInDirectly
import com.dorderio.app.model.BusEvent
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.responseToString
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.app.utilities.clearUserData
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.guestModeAvailable
import com.dorderio.app.utilities.hasAcceptedPdfTerms
import com.dorderio.app.utilities.isNewApi
import com.dorderio.app.utilities.isSignUpOnly
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.needsExplicitConsent
import com.dorderio.app.utilities.provideUserConsent
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.utilities.startedAsGuest
import com.dorderio.app.utilities.saveUser
import com.dorderio.app.utilities.test.register
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.onNextUiPass
import com.dorderio.core.base.prefs
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.string
import com.dorderio.core.base.stringWithArgs
import com.dorderio.core.util.FieldErrorClearer
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.bind
import com.dorderio.core.util.catchErrors
import com.dorderio.core.util.content
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.makeFocusable
import com.dorderio.core.util.onClick
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.optNullableString
import com.dorderio.core.util.reportException
import com.dorderio.core.util.showError
import com.dorderio.core.util.uiThread
import com.facebook.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Supplies the views that Registration works with by binding them from the layout; both
 * SignInActivity and Registration call back into this class for submission, focus and events.
 */
open class RegisterActivity : SignInActivity(), Registration {

    override val emailCheckBox: CheckBox by bind(R.id.cbEmailNotifications)

    override val termsCheckBoxView: CheckBox by bind(R.id.cbTerms)

    override val privacyCheckBoxView: CheckBox by bind(R.id.cbPrivacy)

    override val termsContainer: View by bind(R.id.llTerms)

    override val privacyContainer: View by bind(R.id.llPrivacy)

    override val termsTextView: TextView by bind(R.id.tvTerms)

    override val privacyTextView: TextView by bind(R.id.tvPrivacy)

    override val languageFieldView: EditText by bind(R.id.etLanguage)

    override val countryFieldView: EditText by bind(R.id.etCountry)

    override val submitButton: Button by bind(R.id.bRegister)

    val etPassword: EditText by bind(R.id.etPassword)

    val etEmail: EditText by bind(R.id.etEmail)

    val etName: EditText by bind(R.id.etName)

    private val disclaimerText: TextView by bind(R.id.tvDisclaimer)

    private val exploreButton: View by bind(R.id.bExplore)

    override val layoutResId: Int
        get() = R.layout.activity_register

    override val activity: RegisterActivity
        get() = this

    override fun handleBackPressed(): Boolean {
            // Back that nothing else takes with no fragment stacked leaves the screen: it hides
            // progress and, outside sign-up-only mode, records that consent was not given.
            val isRegistering = super.handleBackPressed()
            if (!isRegistering) {
                if (supportFragmentManager.backStackEntryCount <= 0) {
                    setProgressVisibility(View.GONE)

                    if (!isSignUpOnly)
                        provideUserConsent(this, false)
                }
            }
            return isRegistering
        }

    /**
     * Used with the default message for both a malformed address and a blacklisted domain, so the
     * user sees the same error for either; open so subclasses can show errors their own way.
     */
    open fun onInvalidEmail(message: String = string(R.string.please_enter_a_valid_email_address)) {
        etEmail.showError(message)
    }

    open fun onInvalidPassword(message: String) {
        etPassword.showError(message)
    }

    /** A registration was submitted on this screen (also one the checks turned down). */
    private var registrationAttempted = false

    private fun setRegistrationAttempted(attempted: Boolean) {
        registrationAttempted = attempted
    }

    /**
     * Old field errors are cleared first, and every check below runs before the early return, so
     * each invalid field shows its own error in one pass instead of only the first failure.
     */
    override fun submitRegistration(languageCode: String, countryCode: String, emailConsent: Boolean, validationCode: String?) {
        setRegistrationAttempted(true)
        FieldErrorClearer.clearErrors(etName, etEmail, etPassword)

        val name = etName.content
        val email = etEmail.content
        val password = etPassword.content

        var deny = false
        if (name.isEmpty()) {
            etName.showError(R.string.please_enter_a_name)
            deny = true
        }

        val emailDomain = email.substringAfter('@')
        if (!isValidEmail(email)) {
            onInvalidEmail()
            deny = true
        } else if (Dorderio.emailBlacklist?.contains(emailDomain) == true) {
            Analytics.logEvent("blacklisted_provider", mapOf("provider" to emailDomain))
            onInvalidEmail()
            deny = true
        }

        // The same 8 is passed into the message so the shown minimum matches the enforced one; a
        // 7-character password is refused.
        if (password.length < 8) {
            onInvalidPassword(stringWithArgs(R.string.password_must_contain_at_least_d_characters, 8))
            deny = true
        }

        if (deny) return

        setProgressVisibility(View.VISIBLE)
        // The split happens at the last space: "Ann Marie Lee" gives first "Ann Marie" and last
        // "Lee". "Ann" has no space, so both lengths match and the last name is null. "Ann " gives
        // first "Ann" and an empty last name.
        val firstName = name.substringBeforeLast(' ')
        val lastName = if (firstName.length != name.length) name.substringAfterLast(' ') else null
        // The trailing block receives the request body built by signUpWithNoBody. It applies the
        // chosen language and country before the network call, so they are in effect whatever the
        // outcome.
        signUpWithNoBody(
            firstName = firstName,
            lastName = lastName,
            email = email,
            password = password,
            languageCode = languageCode,
            countryCode = countryCode,
            emailConsent = emailConsent,
            validationCode = validationCode
        ) {
            applyLanguageAndCountry(languageCode, countryCode)
            registerWith(it, firstName, email, password, languageCode, countryCode, emailConsent)
        }
    }

    /**
     * Sends the sign-up to the auth server without the stored credentials. The endpoint is chosen
     * by isNewApi, and the timeouts are doubled. The callback sorts the response into success,
     * conflict, invalid email or a generic connection failure.
     */
    private fun registerWith(
        postParams: RequestBody?,
        firstName: String,
        email: String,
        password: String,
        languageCode: String,
        countryCode: String,
        emailConsent: Boolean
    ) {
        FirestarterK<JSONObject>(
            scope = lifecycleScope,
            endpoint = if (isNewApi) "api/signup" else "business/users",
            env = AppConfig.authUrl,
            params = postParams,
            doNotAppendCredentials = true,
            parseErrorResponse = true,
            doubleTimeouts = true
        ) { response ->
            if (response.result != null && (response.status == 200 || response.status == 201)) {
                // The new API returns a token, which logInDirectly uses together with the typed
                // credentials and locale, marked as a new user; the old API returns the user
                // record itself, which is saved instead.
                if (isNewApi) {
                    logInDirectly(
                        "email",
                        response.result.optNullableString("token"),
                        null,
                        email = email,
                        password = password,
                        newUser = true,
                        languageCode = languageCode,
                        countryCode = countryCode,
                        emailConsent = emailConsent
                    )
                } else {
                    // The application context is read here on the main thread and used inside the
                    // background block, so saving does not depend on the activity still being
                    // alive.
                    val context = applicationContext
                    doAsync {
                        val error = catchErrors {
                            saveUser(context, response.result, password, true, true)
                            uiThread { it.completeSignIn("email", true) }
                        }

                        // If saving or the completion call throws, the exception report includes
                        // the status and response body, the partly saved user data is cleared, and
                        // the error is shown on the UI thread.
                        if (error != null) {
                            reportException(
                                Exception(
                                    "Failed to parse response from registration: ${response.status} - ${responseToString(response.result)}"
                                )
                            )
                            clearUserData(context)
                            uiThread {
                                it.reportSignInError(
                                    "email", "android_error", email, true,
                                    firstName = firstName, throwable = error
                                )
                            }
                        }
                    }
                }
                // Ends the callback so the failure handling below never runs after a 200 or 201
                // with a body.
                return@FirestarterK
            }

            // A client error means the server could be reached after all, so sign-up counts as available
            if (GoogleAuthentication.signUpEnabled == false && response.status in 400..500)
                GoogleAuthentication.signUpEnabled = true

            // Every path that is not a success hides the progress before deciding what to show.
            setProgressVisibility(View.GONE)

            // The account may already exist, so try to sign in with the same credentials unless it was deleted
            if ((response.status == 409 || response.status == 401) &&
                response.result?.optString("message")?.contains("delet", ignoreCase = true) != true
            ) {
                // The conflict branch also runs when the body is null or has no message, because
                // the check is written as "!= true". If the existing account then reports not
                // found, the flow is cancelled, an exception is reported and the user is sent to
                // support.
                signInExisting(
                    email, password, firstName,
                    onNotFound = {
                        cancelSignIn("email", true)
                        reportException(Exception("Email login 404 after register 409 after login 404"))
                        contactSupport(this, "email_sign_in_404_after_register_409")
                    },
                    onSignedIn = {
                        onSignedInExisting("email", email)
                    }
                )
                return@FirestarterK
            }

            // Only a 400 whose message is exactly "Not a valid email" becomes a field error; any
            // other status or message opens the cannot-connect dialog with the status and body.
            if (response.status == 400 && response.result?.optString("message") == "Not a valid email") {
                cancelSignIn("email", true)
                onInvalidEmail()
            } else {
                showCantConnectDialog("email", response.result, response.status, email, true, firstName = firstName)
            }
        }
    }

    /**
     * Toggles the five text inputs together; the consent checkboxes are not included.
     */
    override fun setFieldsFocusable(focusable: Boolean) {
        etName                              .makeFocusable(focusable)
        etEmail                             .makeFocusable(focusable)
        etPassword                          .makeFocusable(focusable)
        languageFieldView                   .makeFocusable(focusable)
        countryFieldView                    .makeFocusable(focusable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The title is set only for this class's own layout, so a subclass that overrides
        // layoutResId keeps its own title.
        if (layoutResId == R.layout.activity_register)
            setTitle(R.string.register)
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super<SignInActivity>.onViewCreated2(savedInstanceState)
        setUpViews(savedInstanceState)

        // Hands each view to the register holder under its role, covering the buttons, checkboxes
        // and text fields.
        register.button.signInGoogle.set(googleButton)
        register.button.signInFacebook.set(facebookButton)
        register.button.register.set(submitButton)
        register.checkBox.emailNotifications.set(emailCheckBox)
        register.checkBox.terms.set(termsCheckBoxView)
        register.checkBox.privacy.set(privacyCheckBoxView)
        register.textField.email.set(etEmail)
        register.textField.password.set(etPassword)
        register.textField.name.set(etName)
        register.textField.language.set(languageFieldView)
        register.textField.country.set(countryFieldView)

        val email = presetEmail

        // A preset email fills the email field, so focus below moves on to the name.
        email?.let { etEmail.setText(it) }

        // Focus and keyboard are set only on a fresh start, so a restored screen keeps its
        // restored state. The keyboard opens after layout, with a further 100 ms delay in
        // focusOnLayout.
        if (savedInstanceState == null) {
            val focusedEditText = when {
                email.isNullOrEmpty() -> etEmail

                else -> etName
            }

            focusedEditText.onLaidOut {
                focusOnLayout(this)
            }
        }

        // Without explicit consent the terms and privacy rows stay hidden. With it, they are
        // hidden until the password has text, so a restored screen that already has a password
        // shows them at once.
        if (etPassword.content.isEmpty() || !needsExplicitConsent) {
            termsContainer.visibility = View.GONE
            privacyContainer.visibility = View.GONE
        }

        // Exploring is offered only when guest mode exists and the user did not arrive as a guest.
        if (guestModeAvailable && !startedAsGuest) {
            exploreButton.visibility = View.VISIBLE
            exploreButton.setOnClickListener(::onExploreClick)
        }

        // The terms and privacy URLs are placed into the HTML string, and link taps open in
        // WebContainerActivity.
        disclaimerText.text = stringWithArgs(R.string.by_continuing_you_agree_to_the_s1_terms_of_service_and_s2_privacy_policy,
            SupportContact.termsOfServiceUrl, SupportContact.privacyPolicyUrl).fromHtml()
        SelectableLinkMovementMethod.applyToActivity<WebContainerActivity>(this, disclaimerText)

        if (needsExplicitConsent) {
            disclaimerText.visibility = View.GONE

            // INVISIBLE rather than GONE keeps the button's space in the layout even though it is
            // not offered.
            if (guestModeAvailable && exploreButton.visibility != View.VISIBLE)
                exploreButton.visibility = View.INVISIBLE

            // The listener only reveals the consent controls; clearing the password later does not
            // hide them again.
            etPassword.onTextChanged { chars, _, _, _ ->
                if (chars.isNotEmpty()) {
                    emailCheckBox.visibility = View.VISIBLE
                    termsContainer.visibility = View.VISIBLE
                    privacyContainer.visibility = View.VISIBLE
                }
            }
        }

        countryFieldView.onClick { openCountryPicker() }
    }

    /**
     * If notifications were paused, leaving the screen resumes them and drops the app channel and
     * activity callback before the normal finish.
     */
    override fun finish() {
        if (Dorderio.notificationsPaused) {
            Dorderio.notificationsPaused = false
            Dorderio.appChannel = null
            Dorderio.activityCallback = null
        }

        super.finish()
    }

    /**
     * With explicit consent, the account goes to SocialRegisterActivity with the checkbox states
     * and the locale field tags. A tag that was never set arrives as the string "null". Otherwise
     * language and country are asked for first, and a null Google email throws at the !!.
     */
    override fun onGoogleSignIn(googleAccount: GoogleSignInAccount) {
        if (needsExplicitConsent) {
            setProgressVisibility(View.GONE)
            startActivity(
                intentFor<SocialRegisterActivity>(
                    "GOOGLE_ACCOUNT" to googleAccount,
                    "REDIRECT_FROM_GUEST_MODE" to redirectFromGuestMode,
                    "CUSTOM_FLOW" to customFlow,
                    "CONSENT_EMAIL" to emailCheckBox.isChecked,
                    "CONSENT_TERMS" to termsCheckBoxView.isChecked,
                    "CONSENT_PRIVACY" to privacyCheckBoxView.isChecked,
                    "language_code" to languageFieldView.tag.toString(),
                    "country_code" to countryFieldView.tag.toString(),
                    "argCompanyDomain" to intent.getStringExtra("argCompanyDomain")
                ).setData(intent.data)
            )
        } else {
            requireLanguageAndCountry(googleAccount.email!!) { languageCode, countryCode ->
                onGoogleLocalePicked(googleAccount, languageCode, countryCode)
            }
        }
    }

    /**
     * Same hand-off as Google, but with the Facebook token and profile fields; the email may be
     * null here and is passed on as it is.
     */
    override fun onFacebookSignIn(token: AccessToken, email: String?, firstName: String?, lastName: String?, enteredCustomEmail: Boolean) {
        if (needsExplicitConsent) {
            setProgressVisibility(View.GONE)
            startActivity(
                intentFor<SocialRegisterActivity>(
                    "FACEBOOK_TOKEN" to token,
                    "EMAIL" to email,
                    "ENTERED_CUSTOM_EMAIL" to enteredCustomEmail,
                    "FIRST_NAME" to firstName,
                    "LAST_NAME" to lastName,
                    "REDIRECT_FROM_GUEST_MODE" to redirectFromGuestMode,
                    "CUSTOM_FLOW" to customFlow,
                    "CONSENT_EMAIL" to emailCheckBox.isChecked,
                    "CONSENT_TERMS" to termsCheckBoxView.isChecked,
                    "CONSENT_PRIVACY" to privacyCheckBoxView.isChecked,
                    "language_code" to languageFieldView.tag.toString(),
                    "country_code" to countryFieldView.tag.toString(),
                    "argCompanyDomain" to intent.getStringExtra("argCompanyDomain")
                ).setData(intent.data)
            )
        } else {
            requireLanguageAndCountry(email) { languageCode, countryCode ->
                onFacebookLocalePicked(token, email, firstName, lastName, enteredCustomEmail, languageCode, countryCode)
            }
        }
    }

    /**
     * This screen's registration events are handled before the parent gets the same event.
     */
    override fun onEventMainThread(event: BusEvent) {
        handleEvent(event)
        super<SignInActivity>.onEventMainThread(event)
    }

    /**
     * Language and country are written to the bundle before the parent saves its own state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        saveLanguageAndCountry(outState)
        super<SignInActivity>.onSaveInstanceState(outState)
    }

    /**
     * The email consent is read from the checkbox when the locale is picked, not when sign-in
     * began.
     */
    private fun onGoogleLocalePicked(account: GoogleSignInAccount, languageCode: String, countryCode: String) {
        continueGoogleSignIn(account, false, languageCode, countryCode, emailCheckBox.isChecked)
    }

    private fun onFacebookLocalePicked(token: AccessToken, email: String?, firstName: String?, lastName: String?, custom: Boolean, languageCode: String, countryCode: String) {
        continueFacebookSignIn(token, email, firstName, lastName, custom, false, languageCode, countryCode, emailCheckBox.isChecked)
    }

    private fun openCountryPicker() {
        activity.showDialogScreen(DialogScreen.COUNTRY_PICKER)
    }

    /**
     * onNextUiPass delays the keyboard by 100 so it is requested after the field has settled.
     */
    private fun focusOnLayout(et: EditText) {
        onNextUiPass(100) {
            showKeyboardFor(et)
        }
    }

    private fun showKeyboardFor(et: EditText) {
        showKeyboard(this, et)
    }

    // Lets the user look around the app without an account
    private fun onExploreClick(bExplore: View) {
        // A PDF terms acceptance already on record is copied into the user prefs before the user
        // continues without an account.
        if (hasAcceptedPdfTerms)
            putBoolean(userPrefs(), "prefsKeyAcceptedPdfTerms", true)

        // Offline mode is turned on in the app prefs, and the user prefs are marked as new, before
        // consent is given and the app is entered without a user.
        putBoolean(prefs(), "offline_mode", true)
        putBoolean(userPrefs(), "prefsKeyNew", true)

        provideUserConsent(this, true)

        Dorderio.activityCallback = { }

        Analytics.logSimpleEvent("Explore")

        enter(null, true)
    }
}
