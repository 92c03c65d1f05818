/*
 * Finishes sign-up for a user who arrived with a Google account or a Facebook token. onCreate
 * reads that account or token and the profile extras from the launching intent before calling the
 * base onCreate. The screen then collects language, country and consent choices.
 * submitRegistration continues the matching social sign-in with those choices, and back presses
 * with nothing stacked settle consent for a user who is not signed in.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.SignInActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.provideUserConsentAsync
import com.dorderio.app.utilities.test.register
import com.dorderio.businesscards.R
import com.dorderio.core.util.setImageRes
import com.dorderio.core.util.setTextRes
import com.facebook.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import kotlin.LazyThreadSafetyMode

/**
 * The views are exposed as overrides so the shared Registration logic can read and wire them; this
 * activity supplies only the layout and its social sign-in data.
 */
class SocialRegisterActivity : SignInActivity(), Registration {
    companion object {
        const val GOOGLE_ACCOUNT = "GOOGLE_ACCOUNT"
        const val FACEBOOK_TOKEN = "FACEBOOK_TOKEN"
        const val EMAIL = "EMAIL"
        const val ENTERED_CUSTOM_EMAIL = "ENTERED_CUSTOM_EMAIL"
        const val FIRST_NAME = "FIRST_NAME"
        const val LAST_NAME = "LAST_NAME"
    }

    val self: SocialRegisterActivity
        get() = this

    /**
     * Each view is looked up once on first access, which must come after the layout is inflated.
     * NONE drops locking because the views are touched only from the UI thread.
     */
    override val emailCheckBox by lazy(LazyThreadSafetyMode.NONE) { findViewById<CheckBox>(R.id.cbEmailNotifications) }

    override val termsCheckBoxView by lazy(LazyThreadSafetyMode.NONE) { findViewById<CheckBox>(R.id.cbTerms) }
    override val termsContainer by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.llTerms) }
    override val termsTextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvTerms) }

    override val privacyCheckBoxView by lazy(LazyThreadSafetyMode.NONE) { findViewById<CheckBox>(R.id.cbPrivacy) }
    override val privacyContainer by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.llPrivacy) }
    override val privacyTextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvPrivacy) }

    override val languageFieldView by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etLanguage) }
    override val countryFieldView by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etCountry) }

    override val submitButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<Button>(R.id.bRegister) }
    private val appLogo by lazy(LazyThreadSafetyMode.NONE) { findViewById<ImageView>(R.id.ivAppLogo) }

    override val activity: SignInActivity
        get() = this

    override val layoutId: Int
        get() = R.layout.activity_social_register

    /**
     * Each of these has a private setter and is written only in onCreate from intent extras, so it
     * stays null when the extra is absent.
     */
    var googleAccount: GoogleSignInAccount? = null
        private set
    var facebookToken: AccessToken? = null
        private set
    var email: String? = null
        private set
    var firstName: String? = null
        private set
    var lastName: String? = null
        private set
    /**
     * Defaults to false when the launching intent carries no ENTERED_CUSTOM_EMAIL extra.
     */
    var enteredCustomEmail = false

    override fun onCreate(savedInstanceState: Bundle?) {
        googleAccount = intent.getParcelableExtra(GOOGLE_ACCOUNT)
        facebookToken = intent.getParcelableExtra(FACEBOOK_TOKEN)
        email = intent.getStringExtra(EMAIL)
        enteredCustomEmail = intent.getBooleanExtra(ENTERED_CUSTOM_EMAIL, false)
        firstName = intent.getStringExtra(FIRST_NAME)
        lastName = intent.getStringExtra(LAST_NAME)

        // The extras are read before this call, so the fields are already set for any work the
        // base onCreate does.
        super.onCreate(savedInstanceState)

        setTitle(R.string.register)
    }

    /**
     * Back that nothing else takes leaves the screen: with no fragment stacked it hides progress
     * and settles consent for a user who is not signed in.
     */
    override fun handleBackPressed(): Boolean = super.handleBackPressed().let {
        if (it) {
            true
        } else {
            // This runs only when no fragment is on the back stack, so back is about to leave the
            // screen.
            if (supportFragmentManager.backStackEntryCount <= 0) {
                // 8 equals View.GONE.
                setProgressVisibility(8)

                if (!isSignedIn()) {
                    provideUserConsentAsync(userDeleted = false)
                }
            }

            // Returning false reports the press as not consumed, even after the cleanup above.
            false
        }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        setupSignInViews(savedInstanceState)
        setUpViews(savedInstanceState)

        // The logo follows the same priority as submitRegistration: a Google account wins over a
        // Facebook token, and with neither the resource id is 0.
        appLogo.setImageRes(
            when {
                googleAccount != null -> R.drawable.source_google
                facebookToken != null -> R.drawable.source_facebook
                else -> 0
            }
        )

        // Hands each view to its matching slot on register, so the views can be reached through
        // that object.
        register.button.signInGoogle.set(googleButton)
        register.button.signInFacebook.set(facebookButton)
        register.button.register.set(submitButton)
        register.checkBox.emailNotifications.set(emailCheckBox)
        register.checkBox.terms.set(termsCheckBoxView)
        register.checkBox.privacy.set(privacyCheckBoxView)
        register.textField.language.set(languageFieldView)
        register.textField.country.set(countryFieldView)

        submitButton.setTextRes(R.string.create_account)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Language and country are written before the base call, so they are part of the saved
        // state.
        saveLanguageAndCountry(outState)

        super.onSaveInstanceState(outState)
    }

    override fun onEventMainThread(event: BusEvent) {
        // The event is handled here first, and the base handler then sees it too.
        handleEvent(event)

        super.onEventMainThread(event)
    }

    //region Registration
    override fun submitRegistration(
        languageCode: String,
        countryCode: String,
        emailConsent: Boolean,
        validationCode: String?
    ) {
        // Set before branching. The fallback branch finishes without clearing it.
        inProgress = true

        // A Google account takes priority. With both an account and a token present, the Facebook
        // token is ignored.
        if (googleAccount != null) {
            savePreSignInLocale(languageCode, countryCode)

            // The !! relies on the null check above. Only onCreate writes googleAccount.
            continueGoogleSignIn(googleAccount!!, false, languageCode, countryCode, emailConsent)
        } else if (facebookToken != null) {
            savePreSignInLocale(languageCode, countryCode)

            // email, firstName and lastName come from the intent unchanged and may be null.
            continueFacebookSignIn(facebookToken!!, email, firstName, lastName, enteredCustomEmail, false, languageCode, countryCode, emailConsent)
        } else {
            // With neither credential there is no sign-in to continue, so the screen closes.
            finish()
        }
    }

    override fun applyLanguageAndCountry(languageCode: String, countryCode: String) {
        // This stores the same pre-sign-in locale that submitRegistration saves before continuing
        // sign-in.
        savePreSignInLocale(languageCode, countryCode)
    }
    //endregion
}
