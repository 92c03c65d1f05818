package com.dorderio.app

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.RegisterActivity
import com.dorderio.app.activity.main.LoginActivity
import com.dorderio.app.activity.main.RegisterValidatedActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Company
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.UserRepository
import com.dorderio.app.utilities.CookiesKt
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.app.utilities.checkIfNeedsUpdate
import com.dorderio.app.utilities.isOnboarding
import com.dorderio.app.utilities.isUserSignedIn
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.requiresValidatedRegistration
import com.dorderio.businesscards.R
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.util.onLaidOut
import com.facebook.CallbackManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import kotlin.jvm.internal.Ref

/**
 * The launcher screen: the app logo, then the sign-in panel (email and continue, Google, Facebook,
 * SSO, and going on as a guest). A signed-in user goes straight into the app.
 */
open class LandingActivity : Hilt_LandingActivity(), SignIn {
    lateinit var applicationScope: CoroutineScope

    lateinit var formatsRepository: FormatsRepository

    lateinit var userRepository: UserRepository

    override val layoutResId: Int
        get() = R.layout.activity_landing

    override val activity: LandingActivity
        get() = this

    override val googleButton: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bLoginGoogle) }

    override val facebookButton: TextView? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bLoginFacebook) }

    override val emailButton: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bContinue) }

    val emailField: EditText by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etEmail) }

    val errorView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvError) }

    /** The logo, centred while the screen opens, then moved up to its place. */
    val appLogoLayout: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.llAppLogo) }

    /** Covers the screen while it opens; fades out to show the logo and panel. */
    val splashView: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.vSplash) }

    val landingPanel: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.llLandingPanel) }

    val ssoButton: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bSso) }

    override var inProgress = false

    override var redirectFromGuestMode = false

    override var upgradeFlow = false

    override var customFlow = false

    override var autoEnterEnabled = false

    override lateinit var googleClient: GoogleAuthentication

    override lateinit var fbCallbacks: CallbackManager

    private var recreated = false

    fun getLogoImageView(): ImageView? = findViewById(R.id.ivAppLogo)

    fun isRecreated() = recreated

    fun isSdkAboveR() = Build.VERSION.SDK_INT > Build.VERSION_CODES.R

    /** The entry animation plays only on a fresh launch of the app, not when asked to sign in. */
    fun skipEntryAnimation() = recreated || redirectFromGuestMode || upgradeFlow || customFlow

    override fun isSignInSupported() = true

    override fun isLoggedIn() = isOnboarding()

    override fun isActive() = !isFinishing && googleButton != null

    override fun setForeignTask(foreignTask: Boolean) = Unit

    override fun setFocusable(focusable: Boolean) {
        emailField.isFocusable = focusable
        emailField.isFocusableInTouchMode = focusable
    }

    /** The landing screen has no tour pages; the logo and the panel are the screen. */
    override fun rebuildPages() = Unit

    override val isRegistering: Boolean
        get() = super<Hilt_LandingActivity>.isRegistering || super<SignIn>.isRegistering

    override fun handleBackPressed() = super<SignIn>.handleBackPressed() || super<Hilt_LandingActivity>.handleBackPressed()

    override fun onCreate(savedInstanceState: Bundle?) {
        recreated = savedInstanceState != null
        super<Hilt_LandingActivity>.onCreate(savedInstanceState)
        super<SignIn>.onCreate(savedInstanceState)

        // Someone signed in only passes through, to the deep link or into the app.
        if (savedInstanceState == null && isUserSignedIn && !redirectFromGuestMode && !upgradeFlow && !customFlow) {
            val deepLink = intent.data
            if (deepLink != null)
                openUri(this, deepLink)
            else
                enter()
            return
        }

        setUpLandingViews()

        lifecycleScope.launch {
            onFetchingChanged(this@LandingActivity, true)
            Dorderio.configRepository().withConfig()
            onFetchingChanged(this@LandingActivity, false)
            checkIfNeedsUpdate()
        }
    }

    /** Runs once the sign-in flags are read (SignIn.onCreate), which the entry animation depends on. */
    private fun setUpLandingViews() {
        configureView(landingPanel)

        intent.getStringExtra("item")?.let { emailField.setText(it) }
        ssoButton?.setOnClickListener { showSsoLogin() }
        (skipButton as? TextView)?.setText(if (redirectFromGuestMode || upgradeFlow || customFlow) android.R.string.cancel else R.string.skip)

        if (skipEntryAnimation()) {
            splashView.visibility = View.GONE
            landingPanel.visibility = View.VISIBLE
        } else {
            landingPanel.visibility = View.INVISIBLE
            landingPanel.onLaidOut {
                // The logo starts in the middle of the screen and slides up to its place.
                appLogoLayout.translationY = splashView.height / 2f - (appLogoLayout.top + appLogoLayout.height / 2f)
                lifecycleScope.launch { LandingLaidOutAnimation(this@LandingActivity, landingPanel).run() }
            }
        }
    }

    suspend fun showLandingLogo() = animateLogoAfterDelay()

    suspend fun showLandingPanel(view: View) {
        // Shown below its place, from where animateContentIn slides it up.
        view.translationY = view.height.toFloat()
        view.visibility = View.VISIBLE
        animateContentIn(view)
    }

    /** The continue button submits the email field. */
    override fun continueSignIn() {
        errorView.text = null
        EmailSubmitHandler(this, Ref.ObjectRef<String?>()).run()
    }

    override fun signInWithEmail(email: String) {
        setFlowState("email", false)
        redirectToLogin(email, false)
    }

    override fun redirectToLogin(email: String, resetPassword: Boolean) {
        startActivity(
            Intent(this, LoginActivity::class.java)
                .putExtra("item", email)
                .putExtra("REDIRECT_FROM_GUEST_MODE", redirectFromGuestMode)
                .putExtra("CUSTOM_FLOW", customFlow)
                .putExtra("FORGOT_PASSWORD", resetPassword)
                .putExtra("argCompanyDomain", intent.getStringExtra("argCompanyDomain"))
                .setData(intent.data)
        )
    }

    override fun showEmailVerification(email: String) {
        setFlowState("email", false)
        val activityClass =
            if (requiresValidatedRegistration()) RegisterValidatedActivity::class.java else RegisterActivity::class.java
        startActivity(
            Intent(this, activityClass)
                .putExtra("item", email)
                .putExtra("REDIRECT_FROM_GUEST_MODE", redirectFromGuestMode)
                .putExtra("CUSTOM_FLOW", customFlow)
                .putExtra("argCompanyDomain", intent.getStringExtra("argCompanyDomain"))
                .setData(intent.data)
        )
    }

    /**
     * The skip button: from the app it only closes this screen; on launch it goes on as a guest,
     * with a local session until the user signs in.
     */
    override fun onBeforeFinish() {
        super.onBeforeFinish()
        if (redirectFromGuestMode || upgradeFlow || customFlow)
            return

        CookiesKt.startSession(this, true)
        startActivity(Intent(this, MainActivity::class.java).putExtra("argStartSession", true))
    }

    /** Asks for the work email and opens the SSO log-in of its workspace. */
    fun showSsoLogin() {
        val field = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setHint(R.string.please_enter_your_email)
        }
        val progress = ProgressBar(this).apply { visibility = View.GONE }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(field)
            addView(progress)
        }
        val title = getString(R.string.log_in_via_sso)
        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setView(content)
            .setPositiveButton(R.string.action_continue, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        // The dialog stays open until the workspace answers; SsoLogInHandler closes it.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val email = field.text.toString().trim()
                if (!email.isValidEmail()) {
                    field.error = getString(R.string.please_enter_a_valid_email_address)
                } else {
                    val workspace = Ref.ObjectRef<String?>().apply { element = email.substringAfterLast('@') }
                    SsoLoginCallback(dialog, title, email, progress, workspace, this).invoke()
                }
            }
        }
        dialog.show()
    }

    override fun onDestroy() {
        super<SignIn>.onDestroy()
        super<Hilt_LandingActivity>.onDestroy()
    }

    override fun onEventMainThread(event: BusEvent) = super<SignIn>.onEventMainThread(event)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super<Hilt_LandingActivity>.onActivityResult(requestCode, resultCode, data)
        super<SignIn>.onActivityResult(requestCode, resultCode, data)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        if (requestCode != -1)
            setFocusable(false)
        super.startActivityForResult(intent, requestCode, options)
    }

    companion object {
        @JvmStatic
        fun getErrorView(activity: LandingActivity): TextView = activity.errorView

        /** Asks the web app for the SSO log-in page of the workspace of [email]. */
        @JvmStatic
        fun requestSsoLogin(
            dialog: AlertDialog,
            endpoint: String,
            email: String,
            progress: View,
            workspace: Ref.ObjectRef<*>,
            activity: LandingActivity
        ) {
            progress.visibility = View.VISIBLE
            activity.lifecycleScope.launch {
                val result = Dorderio.repository.request<HttpUrl>(
                    "$endpoint?email=${Uri.encode(email)}",
                    env = AppConfig.baseUrl,
                    method = MethodType.GET,
                    doNotAppendCredentials = true,
                    grabRedirectUrl = true
                )
                @Suppress("UNCHECKED_CAST")
                SsoLogInHandler(progress, workspace as Ref.ObjectRef<String?>, dialog, activity).handle(result)
            }
        }

        /** A workspace was picked: its member profile is loaded, then the app opens ([uri] next). */
        @JvmStatic
        fun onCompanySelected(activity: LandingActivity, uri: Uri?, company: Company) {
            activity.lifecycleScope.launch { activity.fetchMemberProfileAndProceed(company.id, uri) }
        }

        @JvmStatic
        fun onCompanyNotFoundDismissed(dialog: DialogInterface): Any {
            dialog.dismiss()
            return Unit
        }

        @JvmStatic
        fun onSpecialOfferDismissed(dialog: DialogInterface): Any {
            dialog.dismiss()
            return Unit
        }

        @JvmStatic
        fun handleDialog(dialog: DialogInterface): Any {
            dialog.dismiss()
            return Unit
        }

        /** Nothing is supplied: the landing screen's suppliers only trigger work. */
        @JvmStatic
        fun supplyValue(): Any = Unit

        /** Progress shows while the landing screen fetches (the config). */
        @JvmStatic
        fun onFetchingChanged(activity: LandingActivity, fetching: Boolean?): Any {
            activity.setProgressVisibility(if (fetching == true) View.VISIBLE else View.GONE)
            return Unit
        }

        /** A sign-in step ended: false ends the running flow, so the buttons work again. */
        @JvmStatic
        fun onResult(activity: LandingActivity, result: Boolean?): Any {
            if (result != true)
                activity.setFlowState("email", false)
            return Unit
        }

        /** Opens [uri] in the app once the config is there. */
        @JvmStatic
        fun openUri(activity: LandingActivity, uri: Uri) {
            activity.lifecycleScope.launch {
                activity.openDeepLink(uri)
                activity.finish()
            }
        }

        /** Keeps [view] (the sign-in panel) clear of the system bars. */
        fun configureView(view: View): Any {
            val bottom = view.paddingBottom
            view.setOnApplyWindowInsets { insets ->
                setPadding(paddingLeft, paddingTop, paddingRight, bottom + insets.systemWindowInsetBottom)
            }
            return Unit
        }
    }
}
