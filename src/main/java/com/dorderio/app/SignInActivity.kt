/*
 * Runs a sign-in screen by joining the toolbar activity base with the SignIn interface. It gives
 * SignIn its buttons, state flags and the Google and Facebook clients, and passes lifecycle calls,
 * bus events and activity results to both parents. Email sign-in leads to either the login screen
 * or a registration screen, started with the current flags and deep-link data, and then this
 * activity finishes.
 */
package com.dorderio.app

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.activity.main.LoginActivity
import com.dorderio.app.activity.main.RegisterActivity
import com.dorderio.app.activity.main.RegisterValidatedActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.app.utilities.isOnboarding
import com.dorderio.app.utilities.requiresValidatedRegistration
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.logThrowable
import com.facebook.CallbackManager
import kotlin.LazyThreadSafetyMode
import kotlin.Pair
import java.util.concurrent.CancellationException

abstract class SignInActivity : ToolbarActivity(), SignIn {
    /**
     * Each view is looked up on first access, from the main thread only, and stays null when the
     * layout lacks it.
     */
    override val googleButton: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bLoginGoogle) }

    /**
     * Also null when the view found is not a TextView.
     */
    override val facebookButton: TextView? by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bLoginFacebook) as? TextView }

    override val emailButton: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bContinue) }

    override val activity: SignInActivity
        get() = this

    override var inProgress = false

    override var redirectFromGuestMode = false

    override var upgradeFlow = false

    override var customFlow = false

    override var autoEnterEnabled = false

    /**
     * Both clients are lateinit, so reading one before it is assigned throws.
     */
    override lateinit var googleClient: GoogleAuthentication

    override lateinit var fbCallbacks: CallbackManager

    override fun isSignInSupported() = true

    override fun isLoggedIn() = isOnboarding()

    /**
     * Registered for events if either parent asks for it.
     */
    override val isRegistering get() = super<ToolbarActivity>.isRegistering || super<SignIn>.isRegistering

    /**
     * Back is taken by either parent: the toolbar base, or a running sign-in.
     */
    override fun handleBackPressed() = super<ToolbarActivity>.handleBackPressed() || super<SignIn>.handleBackPressed()

    /**
     * The screen counts as active only when its layout holds the Google button.
     */
    override fun isActive() = googleButton != null

    /**
     * Both are no-ops here, and subclasses may override them.
     */
    override fun setForeignTask(foreignTask: Boolean) = Unit

    override fun setFocusable(focusable: Boolean) = Unit

    override fun redirectToLogin(email: String, resetPassword: Boolean) {
        // The email is sent as item, along with the flags and the company domain taken from the
        // launching intent, and the launch URI is copied too.
        val loginIntent = intentFor(
            LoginActivity::class.java,
            Pair("item", email),
            Pair("REDIRECT_FROM_GUEST_MODE", redirectFromGuestMode),
            Pair("CUSTOM_FLOW", customFlow),
            Pair("FORGOT_PASSWORD", resetPassword),
            Pair("argCompanyDomain", intent.getStringExtra("argCompanyDomain"))
        ).setData(activity.intent.data)
        // This screen then finishes, so it is left out of the back stack.
        startActivityThen(loginIntent) { finish() }
    }

    override fun showEmailVerification(email: String) {
        // The validated registration screen is used when requiresValidatedRegistration() holds,
        // otherwise the plain one, and unlike login no reset-password flag is sent.
        val activityClass =
            if (requiresValidatedRegistration()) RegisterValidatedActivity::class.java else RegisterActivity::class.java
        val registerIntent = intentFor(
            activityClass,
            Pair("item", email),
            Pair("REDIRECT_FROM_GUEST_MODE", redirectFromGuestMode),
            Pair("CUSTOM_FLOW", customFlow),
            Pair("argCompanyDomain", intent.getStringExtra("argCompanyDomain"))
        ).setData(activity.intent.data)
        startActivityThen(registerIntent) { finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // SignIn setup runs after the toolbar base, and onDestroy tears them down in reverse
        // order.
        super<ToolbarActivity>.onCreate(savedInstanceState)
        super<SignIn>.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super<SignIn>.onDestroy()
        super<ToolbarActivity>.onDestroy()
    }

    override fun onEventMainThread(event: BusEvent) = super<SignIn>.onEventMainThread(event)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A failure in the toolbar base's handling is logged instead of thrown, so SignIn still
        // receives the result, but cancellations are rethrown.
        try {
            super<ToolbarActivity>.onActivityResult(requestCode, resultCode, data)
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e
            logThrowable(6, e)
        }
        super<SignIn>.onActivityResult(requestCode, resultCode, data)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        // A requestCode of -1 expects no result, so focus is dropped only when a result will come
        // back, and setFocusable does nothing here unless a subclass overrides it.
        if (requestCode != -1)
            setFocusable(false)
        super.startActivityForResult(intent, requestCode)
    }

    /**
     * The same rule applies to the overload with launch options.
     */
    @SuppressLint("RestrictedApi")
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        if (requestCode != -1)
            setFocusable(false)
        super.startActivityForResult(intent, requestCode, options)
    }
}
