package com.dorderio.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.fetchCompanies
import com.dorderio.app.model.Cache
import com.dorderio.app.model.BusEvent
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.appLocale
import com.dorderio.app.utilities.createCallbackManager
import com.dorderio.app.utilities.currentFirebaseToken
import com.dorderio.app.utilities.currentOneSignalId
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.getCurrentCompanyId
import com.dorderio.app.utilities.handleActivityResult
import com.dorderio.app.utilities.hasPdfFontsRights
import com.dorderio.app.utilities.isGuestMode
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.loginWithReadPermissions
import com.dorderio.app.utilities.newJsonObject
import com.dorderio.app.utilities.offerSupportOrRetry
import com.dorderio.app.utilities.personalCompanyId
import com.dorderio.app.utilities.setActiveCompanyId
import com.dorderio.app.utilities.showConfigError
import com.dorderio.app.utilities.showSupportDialog
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.usesDetachedAuthApi
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getFlag
import com.dorderio.core.util.AlertBuilder
import com.dorderio.core.util.optStringOrNull
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import kotlinx.coroutines.launch
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * The sign-in flow shared by the landing screen and the sign-in screens: email, Google, Facebook
 * and SSO sign-in against the app's auth API, the dialogs for its failures, and entering the app
 * once signed in. The host activity supplies the buttons and the flow flags.
 */
@JvmDefaultWithoutCompatibility
interface SignIn {
    val activity: ToolbarActivity

    val googleButton: View?

    val facebookButton: TextView?

    val emailButton: View?

    /** A sign-in request is running; the buttons do nothing meanwhile. */
    var inProgress: Boolean

    /** Opened from guest mode: signing in returns to the screen that asked for it. */
    var redirectFromGuestMode: Boolean

    /** Opened from the upgrade screen. */
    var upgradeFlow: Boolean

    /** Opened by a custom flow (e.g. the business card onboarding). */
    var customFlow: Boolean

    /** Enter the app without asking once signed in. */
    var autoEnterEnabled: Boolean

    var googleClient: GoogleAuthentication

    var fbCallbacks: CallbackManager

    var signInEnabled: Boolean
        get() = !inProgress
        set(value) {
            inProgress = !value
        }

    /** Signing in again to the account already on the device (LoginActivity.RECOVERY_FLOW). */
    val isRecoveryFlow: Boolean
        get() = activity.intent.getBooleanExtra("RECOVERY_FLOW", false)

    /** A guest session that did not open this screen to sign up keeps its guest state. */
    val isGuestSession: Boolean
        get() = isGuestMode() && !redirectFromGuestMode

    /** The email the screen was opened with ("item"), if any. */
    val presetEmail: String?
        get() = activity.intent.getStringExtra("item")

    /** Why sign-in was asked for ("argReason"), reported with failures. */
    val signInContext: String?
        get() = activity.intent.getStringExtra("argReason")

    fun isSignInSupported(): Boolean

    fun isLoggedIn(): Boolean

    /** The sign-in views are showing. */
    fun isActive(): Boolean

    /** This screen runs in another app's task. */
    fun setForeignTask(foreignTask: Boolean)

    fun setFocusable(focusable: Boolean)

    /** Opens the password screen for [email]. */
    fun redirectToLogin(email: String, resetPassword: Boolean)

    /** Opens the registration (email verification) screen for [email]. */
    fun showEmailVerification(email: String)

    /** Back is taken while a sign-in request runs. */
    fun handleBackPressed(): Boolean = inProgress

    /** Events are needed for "cmdCloseSignInActivities" and the SSO result. */
    val isRegistering: Boolean
        get() = true

    fun onCreate(savedInstanceState: Bundle?) {
        val intent = activity.intent
        redirectFromGuestMode = intent.getBooleanExtra("REDIRECT_FROM_GUEST_MODE", false)
        upgradeFlow = intent.getBooleanExtra("UPGRADE_FLOW", false)
        customFlow = intent.getBooleanExtra("CUSTOM_FLOW", false)
        autoEnterEnabled = intent.getBooleanExtra("argAutoEnter", false)

        googleClient = GoogleAuthentication()
        fbCallbacks = createCallbackManager()

        setupSignInViews(savedInstanceState)
    }

    /** Shows the social buttons where sign-in is supported and hooks up the sign-in buttons. */
    fun setupSignInViews(savedInstanceState: Bundle?) {
        val social = if (isSignInSupported()) View.VISIBLE else View.GONE
        googleButton?.visibility = social
        facebookButton?.visibility = social

        googleButton?.setOnClickListener { activity.lifecycleScope.launch { onClientSignInSelected() } }
        facebookButton?.setOnClickListener { signInWithFacebook() }
        emailButton?.setOnClickListener { activity.lifecycleScope.launch { onContinueSignInSelected() } }
    }

    fun onDestroy() {
        inProgress = false
    }

    fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            AppConfig.CMD_CLOSE_SIGN_IN_ACTIVITIES -> activity.finish()
            // The SSO web login hands over the session token, its hash and the company domain.
            AppConfig.CMD_SSO_LOGGED_IN -> activity.lifecycleScope.launch {
                logInDirectly("sso", event.text, event.label, redirectUri = activity.intent.data, companyDomain = event.data as? String)
            }
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        setFocusable(true)
        fbCallbacks.handleActivityResult(requestCode, resultCode, data)

        val account = googleClient.handleActivityResult(activity, requestCode, resultCode, data)
        if (account != null)
            onGoogleSignIn(account)
        else if (requestCode == 801)
            setFlowState("g", false)
    }

    // Flow -------------------------------------------------------------------------------------

    /** The PDF font rights are already recorded for the user. */
    fun keepsPdfFontsRights(): Boolean = userPrefs().getFlag("prefsKeyHasAllFuturePdfFontsRights")

    /** Runs [block] once the app config is there; without it the config error shows. */
    suspend fun prepareSignIn(block: suspend () -> Unit) {
        if (Dorderio.configRepository().withConfig() == true)
            block()
        else {
            signInEnabled = true
            activity.showConfigError()
        }
    }

    /** The email step: opens the password screen for a preset email. */
    fun continueSignIn() {
        redirectToLogin(activity.intent.getStringExtra("item").orEmpty(), false)
    }

    suspend fun startSignIn(flow: String, newUser: Boolean) {
        setFlowState(flow, true)
        Analytics.logEvent(if (newUser) "Register started" else "Sign in started", mapOf("flow" to flow))
    }

    /** [enabled]: the [flow] runs (progress shows, the buttons wait); false ends it. */
    fun setFlowState(flow: String, enabled: Boolean) {
        inProgress = enabled
        activity.setProgressVisibility(if (enabled) View.VISIBLE else View.GONE)
    }

    fun cancelSignIn(flow: String, newUser: Boolean) {
        setFlowState(flow, false)
        if (newUser) Analytics.logRegister(flow, false, true) else Analytics.logSignIn(flow, false, false)
    }

    fun trackSignInSuccess(flow: String = "email", newUser: Boolean = false) {
        if (newUser) Analytics.logRegister(flow, true, true) else Analytics.logSignIn(flow, true, false)
    }

    // Email ------------------------------------------------------------------------------------

    /** A known email signs in on the password screen. */
    fun signInWithEmail(email: String) = redirectToLogin(email, false)

    /**
     * Checks [email] with the auth API: an invalid address (or one outside [domainWhiteList]) goes
     * to [invalidEmail], one without an account to [unknownEmail], a known one to [knownEmail]
     * unless [autoFillPassword] signs it in at once.
     */
    fun signInWithEmail(
        email: String,
        domainWhiteList: Collection<String>?,
        autoFillPassword: String?,
        invalidEmail: (String) -> Unit,
        unknownEmail: (String) -> Unit,
        knownEmail: (String) -> Unit
    ) {
        val address = email.trim()
        val domain = address.substringAfterLast('@', "").lowercase()
        if (!address.isValidEmail() || domainWhiteList != null && domainWhiteList.none { it.equals(domain, true) }) {
            // Ends the flow the continue button started, as a server-side invalid email does.
            setFlowState("email", false)
            invalidEmail(address)
            return
        }

        val password = autoFillPassword.orEmpty()
        performEmailSignIn(
            loginBody(email = address, password = password), address, password, null, false,
            invalidEmail, unknownEmail, knownEmail
        )
    }

    fun performEmailSignIn(
        postParams: RequestBody,
        email: String,
        password: String?,
        firstName: String?,
        reactivate: Boolean,
        onInvalidEmail: ((String) -> Unit)?,
        onUserDoesNotExist: ((String) -> Unit)?,
        onWrongCredentials: (String) -> Unit
    ) {
        setFlowState("email", true)
        activity.lifecycleScope.launch {
            val result = authRequest(loginPath(reactivate), postParams)
            SignInWithResultHandler(
                password, this@SignIn, email, reactivate, firstName,
                onInvalidEmail, onWrongCredentials, onUserDoesNotExist, postParams
            )(result)
        }
    }

    /** Signs in with [email] and [password] on the password screen. */
    fun signInWithEmailDefaults(
        email: String,
        password: String,
        onInvalidEmail: (String) -> Unit,
        onEmailNotFound: (String) -> Unit,
        onIncorrectPassword: (String) -> Unit
    ) = performEmailSignIn(
        loginBody(email = email, password = password), email, password, null, false,
        onInvalidEmail, onEmailNotFound, onIncorrectPassword
    )

    /**
     * Registering found an account for [email] already: signs in to it with [password].
     * [onNotFound] runs when there is none after all, [onSignedIn] once the sign-in is accepted;
     * a wrong password offers signing in on the password screen.
     */
    fun signInExisting(email: String, password: String, firstName: String?, onNotFound: () -> Unit, onSignedIn: () -> Unit) {
        setFlowState("email", true)
        activity.lifecycleScope.launch {
            val postParams = loginBody(email = email, password = password)
            val result = authRequest(loginPath(false), postParams)
            if (result.status == 200 && result.result?.has("error") == false)
                onSignedIn()
            SignInWithResultHandler(
                password, this@SignIn, email, false, firstName,
                null, { showAccountConflict("email", it) }, { onNotFound() }, postParams
            )(result)
        }
    }

    /** The registration went to an account that was there already. */
    fun onSignedInExisting(flow: String, email: String) {
        Dorderio.reportWarningMessage("Register ($flow): the account existed already and was signed in")
    }

    // Google -----------------------------------------------------------------------------------

    /** The Google account has no account here yet: registers it. */
    fun signInWithGoogle(account: GoogleSignInAccount) {
        val languageCode = appLocale().language
        val countryCode = appLocale().country
        performGoogleSignIn(
            signUpBody("google", account.idToken, account.id, account.email, account.givenName, account.familyName, languageCode, countryCode, null),
            account, false, languageCode, countryCode, null, true
        )
    }

    fun performGoogleSignIn(
        postParams: RequestBody,
        token: GoogleSignInAccount,
        reactivate: Boolean,
        languageCode: String,
        countryCode: String,
        emailConsent: Boolean?,
        newUser: Boolean
    ) {
        setFlowState("g", true)
        activity.lifecycleScope.launch {
            val response = authRequest(if (newUser) signUpPath() else loginPath(reactivate), postParams)
            GoogleSignInResponseHandler(token, this@SignIn, languageCode, countryCode, reactivate, newUser, postParams, emailConsent)(response)
        }
    }

    /** The Google account was picked; registration screens ask for the new account's locale first. */
    fun onGoogleSignIn(googleAccount: GoogleSignInAccount) =
        continueGoogleSignIn(googleAccount, false, appLocale().language, appLocale().country, null)

    /** Signs in with the Google account; the locale and e-mail consent go to a registration it may lead to. */
    fun continueGoogleSignIn(account: GoogleSignInAccount, reactivate: Boolean, languageCode: String, countryCode: String, emailConsent: Boolean?) =
        performGoogleSignIn(googleLoginBody(account), account, reactivate, languageCode, countryCode, emailConsent, false)

    fun googleSignedInBlock(newUser: Boolean) {
        trackSignInSuccess("g", newUser)
        activity.lifecycleScope.launch { onGoogleNewUserCallback(newUser) }
    }

    // Facebook ---------------------------------------------------------------------------------

    /** Logs in to Facebook, reads the profile and signs in with its token. */
    fun signInWithFacebook() {
        if (!signInEnabled) return
        setFlowState("fb", true)
        activity.loginWithReadPermissions(fbCallbacks, listOf("public_profile", "email")) { token, _ ->
            if (token == null) {
                cancelSignIn("fb", false)
                return@loginWithReadPermissions
            }

            GraphRequest.newMeRequest(token, object : GraphRequest.GraphJSONObjectCallback {
                override fun onCompleted(me: JSONObject?, response: GraphResponse?) {
                    val email = me?.optStringOrNull("email")
                    val firstName = me?.optStringOrNull("first_name")
                    val lastName = me?.optStringOrNull("last_name")
                    if (email == null)
                        askForEmail(token, firstName, lastName, activity.getString(R.string.could_not_get_email_from_fb), appLocale().language, appLocale().country, null)
                    else
                        onFacebookSignIn(token, email, firstName, lastName, false)
                }
            }).apply {
                parameters = Bundle().apply { putString("fields", "email,first_name,last_name") }
            }.executeAsync()
        }
    }

    fun signInWith(
        postParams: RequestBody,
        token: AccessToken,
        email: String?,
        firstName: String?,
        lastName: String?,
        enteredCustomEmail: Boolean,
        reactivate: Boolean,
        languageCode: String?,
        countryCode: String?,
        emailConsent: Boolean?,
        newUser: Boolean
    ) {
        setFlowState("fb", true)
        activity.lifecycleScope.launch {
            val result = authRequest(if (newUser) signUpPath() else loginPath(reactivate), postParams)
            FacebookSignInResponse(
                token, this@SignIn, email, languageCode, countryCode, reactivate, newUser,
                firstName, lastName, enteredCustomEmail, emailConsent, postParams
            )(result)
        }
    }

    /** The Facebook profile was read; registration screens ask for the new account's locale first. */
    fun onFacebookSignIn(token: AccessToken, email: String?, firstName: String?, lastName: String?, enteredCustomEmail: Boolean) =
        continueFacebookSignIn(token, email, firstName, lastName, enteredCustomEmail, false, appLocale().language, appLocale().country, null)

    /** Signs in with the Facebook token; without an email one is asked for first. */
    fun continueFacebookSignIn(
        token: AccessToken,
        email: String?,
        firstName: String?,
        lastName: String?,
        enteredCustomEmail: Boolean,
        reactivate: Boolean,
        languageCode: String?,
        countryCode: String?,
        emailConsent: Boolean?
    ) {
        if (email == null)
            askForEmail(token, firstName, lastName, activity.getString(R.string.could_not_get_email_from_fb), languageCode, countryCode, emailConsent)
        else
            signInWith(
                loginBody(email = email, authType = "facebook", authToken = token.token, authId = token.userId),
                token, email, firstName, lastName, enteredCustomEmail, reactivate, languageCode, countryCode, emailConsent, false
            )
    }

    /** The Facebook profile has no account here yet: registers it. */
    fun registerWithFacebook(token: AccessToken, email: String?, firstName: String?, lastName: String?, enteredCustomEmail: Boolean) {
        val languageCode = appLocale().language
        val countryCode = appLocale().country
        signInWith(
            signUpBody("facebook", token.token, token.userId, email, firstName, lastName, languageCode, countryCode, null),
            token, email, firstName, lastName, enteredCustomEmail, false, languageCode, countryCode, null, true
        )
    }

    /** Facebook gave no usable email: asks for one and signs in with it. */
    fun askForEmail(
        token: AccessToken,
        firstName: String?,
        lastName: String?,
        message: String,
        languageCode: String?,
        countryCode: String?,
        emailConsent: Boolean?
    ) {
        setFlowState("fb", false)
        val field = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setHint(R.string.please_enter_your_email)
        }
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setView(field)
            .setPositiveButton(R.string.action_continue) { _, _ ->
                val email = field.text.toString().trim()
                if (!email.isValidEmail())
                    askForEmail(token, firstName, lastName, activity.getString(R.string.please_enter_a_valid_email_address), languageCode, countryCode, emailConsent)
                else
                    signInWith(
                        loginBody(email = email, authType = "facebook", authToken = token.token, authId = token.userId),
                        token, email, firstName, lastName, true, false, languageCode, countryCode, emailConsent, false
                    )
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> cancelSignIn("fb", false) }
            .show()
    }

    // After sign-in ----------------------------------------------------------------------------

    /** In the recovery flow only the account already on the device may sign in. */
    fun checkLoginRecoverySameUser(loginType: String, response: JSONObject?, email: String?): Boolean {
        if (!isRecoveryFlow)
            return true

        val storedEmail = getDefault().getString("user_email", null)
        if (storedEmail.isNullOrEmpty() || email.isNullOrEmpty() || storedEmail.equals(email, true))
            return true

        showCantSignInDialog(loginType, "different_user", email)
        return false
    }

    /**
     * The user details could not be read after signing in. Outside recovery ([nonce] null) the
     * session may still hold, which the caller checks (true); in recovery the dialog shows.
     */
    fun handleAuthError(flow: String, error: JSONObject?, email: String?, nonce: String?): Boolean {
        if (nonce == null)
            return true

        showCantSignInDialog(flow, error?.optStringOrNull("error") ?: "auth_error", email)
        return false
    }

    /** Signed in; [wizard] marks a new account that goes through setup. */
    fun proceedAfterSignIn(flow: String, wizard: Boolean, companyDomain: String?, redirectUri: Uri?) {
        trackSignInSuccess(flow, wizard)
        fetchCompaniesAndProceed(flow, wizard, companyDomain, redirectUri)
    }

    fun completeSignIn(flow: String, newUser: Boolean) {
        trackSignInSuccess(flow, newUser)
        fetchCompaniesAndProceed(flow, newUser)
    }

    /**
     * Loads and stores the user's workspaces; with none active, a member of a workspace besides the personal one signs
     * in to it (the one at [companyDomain], else the first) with its membership. Then loads the member profile of the
     * current workspace and enters the app.
     */
    fun fetchCompaniesAndProceed(loginType: String, newUser: Boolean, companyDomain: String? = null, redirectUri: Uri? = null) {
        setFlowState(loginType, true)
        activity.lifecycleScope.launch {
            if (Dorderio.repository.fetchCompanies() && currentCompany() == null)
                Cache.companies?.firstOrNull { !it.deleted && it.id != personalCompanyId && it.domain == (companyDomain ?: it.domain) }
                    ?.let { activity.setActiveCompanyId(it.id, fromSignIn = true); Dorderio.userRepository.fetchUserDetails(it.id) }
            val companyId = getCurrentCompanyId()
            if (!newUser && companyId > 0)
                fetchMemberProfileAndProceed(companyId, redirectUri)
            else {
                setFlowState(loginType, false)
                enter(redirectUri, newUser)
            }
        }
    }

    /**
     * Enters the app: a guest-mode or custom flow returns to its caller, a redirect opens its
     * target, everything else the main screen. Other sign-in screens close.
     */
    fun enter(redirectUri: Uri? = null, newUser: Boolean = false) {
        inProgress = false

        if (redirectFromGuestMode || customFlow || upgradeFlow) {
            activity.setResult(Activity.RESULT_OK)
        } else {
            val next = if (redirectUri != null)
                Intent(activity, RedirectActivity::class.java).setData(redirectUri)
            else
                // The launch extras (a screen to open, its first page) go on to the main screen.
                Intent(activity, MainActivity::class.java)
                    .putExtras(activity.intent)
                    .putExtra("prefsKeyNew", newUser)
                    .putExtra("argAutoEnter", autoEnterEnabled)
            activity.startActivity(next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }

        closeSignInActivities()
        activity.finish()
    }

    // Dialogs ----------------------------------------------------------------------------------

    fun showCantSignInDialog(
        loginType: String,
        reason: String,
        email: String?,
        newUser: Boolean = false,
        userIdToRecover: String? = null,
        firstName: String? = null,
        exception: Throwable? = null,
        signInContext: String? = this.signInContext,
        onDismiss: (() -> Unit)? = null
    ) {
        cancelSignIn(loginType, newUser)

        val message = when (reason) {
            "user_does_not_exist_anymore" -> activity.getString(R.string.email_not_found)
            "invalid_email" -> activity.getString(R.string.please_enter_a_valid_email_address)
            else -> activity.getString(R.string.please_try_again_later_or_contact_support_at_s, SupportContact.email)
        }
        val tag = listOfNotNull(loginType, if (newUser) "register" else "sign_in", reason, signInContext).joinToString("_")

        activity.showSupportDialog(tag, message, activity.getString(R.string.can_not_sign_in), exception)
            ?.setOnDismissListener { onDismiss?.invoke() }
    }

    fun showCantConnectDialog(
        loginType: String,
        response: JSONObject?,
        status: Int,
        email: String?,
        newUser: Boolean = false,
        userIdToRecover: String? = null,
        firstName: String? = null
    ) {
        cancelSignIn(loginType, newUser)
        activity.offerSupportOrRetry(
            "${loginType}_${if (newUser) "register" else "sign_in"}_$status",
            activity.getString(R.string.could_not_connect_to_s_servers, SupportContact.appName())
        )
    }

    /** The profile is deactivated; continuing retries the sign-in as a reactivation. */
    fun showProfileDeactivatedDialog(
        loginType: String,
        response: ApiResponse<JSONObject>,
        email: String?,
        firstName: String?,
        userIdToRecover: String? = null,
        onReactivate: () -> Unit
    ) {
        setFlowState(loginType, false)
        AlertDialog.Builder(activity)
            .setTitle(R.string.profile_deactivated)
            .setMessage(response.result?.optStringOrNull("message") ?: email)
            .setPositiveButton(R.string.action_continue) { _, _ -> onReactivate() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> cancelSignIn(loginType, false) }
            .show()
    }

    /** The email already has an account here (made another way): signing in with it is offered. */
    fun showAccountConflict(loginType: String, email: String?) {
        cancelSignIn(loginType, true)
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.such_email_already_exists_on_s, SupportContact.appName()))
            .setPositiveButton(R.string.sign_in) { _, _ -> redirectToLogin(email.orEmpty(), false) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    fun showSignInFailure(email: String?, firstName: String?, e: Throwable) =
        reportSignInError("email", "android_error", email, firstName = firstName, throwable = e)

    fun reportSignInError(
        flow: String,
        reason: String,
        email: String?,
        newUser: Boolean = false,
        firstName: String? = null,
        throwable: Throwable? = null,
        onDismiss: (() -> Unit)? = null
    ) {
        val message = "${if (newUser) "Register" else "Sign in"} failed ($flow): $reason"
        if (throwable != null) Dorderio.reportErrorWithThrowable(message, throwable) else Dorderio.reportErrorMessage(message)
        showCantSignInDialog(flow, reason, email, newUser, firstName = firstName, exception = throwable, onDismiss = onDismiss)
    }

    // Requests ---------------------------------------------------------------------------------

    fun loginPath(reactivate: Boolean): String =
        (if (usesDetachedAuthApi()) "api/login" else "business/users/login") + if (reactivate) "?reactivate_account=true" else ""

    fun signUpPath(): String = if (usesDetachedAuthApi()) "api/signup" else "business/users"

    /** The login body the auth API takes (as UserRepository.login sends it). */
    fun loginBody(email: String, password: String? = null, authType: String? = null, authToken: String? = null, authId: String? = null): RequestBody =
        newJsonObject().apply {
            putOpt("onesignal", currentOneSignalId())
            putOpt("push_token", currentFirebaseToken())
            if (email.isNotEmpty()) put("email", email)
            if (authType != null) {
                put("auth_type", authType)
                putOpt("auth_token", authToken)
                if (!authId.isNullOrEmpty()) put("auth_id", authId)
            } else if (!password.isNullOrEmpty())
                put("password", password)
        }.toRequestBody()

    fun googleLoginBody(account: GoogleSignInAccount): RequestBody =
        loginBody(email = account.email.orEmpty(), authType = "google", authToken = account.idToken, authId = account.id)

    fun signUpBody(
        authType: String,
        authToken: String?,
        authId: String?,
        email: String?,
        firstName: String?,
        lastName: String?,
        languageCode: String?,
        countryCode: String?,
        emailConsent: Boolean?
    ): RequestBody =
        newJsonObject().apply {
            put("auth_type", authType)
            putOpt("auth_token", authToken)
            if (!authId.isNullOrEmpty()) put("auth_id", authId)
            putOpt("email", email)
            putOpt("first_name", firstName)
            putOpt("last_name", lastName)
            putOpt("language_code", languageCode)
            putOpt("country_code", countryCode)
            putOpt("email_consent", emailConsent)
            putOpt("onesignal", currentOneSignalId())
            putOpt("push_token", currentFirebaseToken())
        }.toRequestBody()

    /** Builds the body of an email registration and hands it to [block]. */
    fun signUpWithNoBody(
        firstName: String,
        lastName: String?,
        email: String,
        password: String,
        languageCode: String,
        countryCode: String,
        emailConsent: Boolean,
        validationCode: String?,
        block: (RequestBody) -> Unit
    ) {
        block(newJsonObject().apply {
            put("email", email)
            put("password", password)
            put("first_name", firstName)
            putOpt("last_name", lastName)
            put("language_code", languageCode)
            put("country_code", countryCode)
            put("email_consent", emailConsent)
            putOpt("validation_code", validationCode)
            putOpt("onesignal", currentOneSignalId())
            putOpt("push_token", currentFirebaseToken())
        }.toRequestBody())
    }

    suspend fun authRequest(endpoint: String, postParams: RequestBody): ApiResult<JSONObject> =
        Dorderio.repository.request<JSONObject>(
            endpoint,
            postParams,
            env = AppConfig.authUrl,
            method = MethodType.POST,
            doNotAppendCredentials = true,
            parseErrorResponse = true
        )

    /** Hooks the Java function objects of the sign-in screens call. */
    object DefaultImpls {
        /** The answer of a guest-data transfer; a failure is only reported. */
        @JvmStatic
        fun onTransferDetailsResponse(result: ApiResult<*>) {
            if (!result.success)
                Dorderio.reportWarningMessage("Transferring guest details failed: ${result.status}")
        }

        /** Closes every open sign-in screen. */
        @JvmStatic
        fun closeSignInActivities(): Any {
            BusEvent(AppConfig.CMD_CLOSE_SIGN_IN_ACTIVITIES).postDelayed()
            return Unit
        }

        @JvmStatic
        fun ignoreDialog(dialog: DialogInterface): Any {
            dialog.dismiss()
            return Unit
        }

        /** The error dialog of a failed sign-in has just an OK button. */
        @JvmStatic
        fun buildErrorDialog(builder: AlertBuilder<*>): Any {
            builder.positiveButton(android.R.string.ok) { it.dismiss() }
            return Unit
        }
    }
}

/** Closes every open sign-in screen. */
fun SignIn.closeSignInActivities() {
    SignIn.DefaultImpls.closeSignInActivities()
}
