package com.dorderio.app.jobs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.activity.main.LoginActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.RegisterActivity
import com.dorderio.app.activity.main.SocialRegisterActivity
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.clearUserSession
import com.dorderio.app.utilities.isGuestMode
import com.dorderio.app.utilities.isUserSignedIn
import com.dorderio.app.utilities.userToken
import com.dorderio.app.widget.CountryPicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.getDefault
import com.dorderio.core.util.intentFor
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.BackendServer
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SignInEmailTest {
    @After fun tearDown() = TestBackend.stop()

    /** Lets the app's network calls (on the stand-in) and their main-thread answers finish. */
    private fun settle(rounds: Int = 60, until: () -> Boolean = { false }) {
        for (i in 0 until rounds) { shadowOf(Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(100) }
    }

    /** The names of the list's rows shown inside the window. */
    private fun CountryPicker.shownNames() = recyclerView.children.filter { requireActivity().canReach(it) }
        .map { it.findViewById<TextView>(R.id.tvName).text.toString() }.toList()

    /** Types [email] on a fresh landing screen, presses continue and returns the screen it opens. */
    private fun continueWithEmail(email: String): Intent? {
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        settle()
        landing.findViewById<EditText>(R.id.etEmail).setText(email)
        landing.findViewById<View>(R.id.bContinue).performClick()
        settle()
        return shadowOf(landing).nextStartedActivity
    }

    /** Under native graphics, which lay the text out as it is drawn, so that a touch on words lands on them. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun signUpThenSignIn() {
        TestBackend.start()
        // An unknown email leads to registration, which signs the new user in.
        val toRegister = continueWithEmail("ana@example.com")
        assertEquals(RegisterActivity::class.java.name, toRegister?.component?.className)

        // Leaving the registration screen with back records that no consent was given.
        val left = Robolectric.buildActivity(RegisterActivity::class.java, toRegister).setup().get()
        @Suppress("DEPRECATION") left.onBackPressed()
        assertTrue(left.isFinishing)
        assertFalse(getDefault().getBoolean("prefsKeyDataProcessingConsent", true))

        val register = Robolectric.buildActivity(RegisterActivity::class.java, toRegister).setup().get()
        settle()
        // The user fills the form where it scrolls into the window; a tap on the password field lets them type it.
        register.tapInReach(R.id.etName)
        register.etName.append("Ana Lopez")
        register.tapInReach(R.id.etEmail)
        register.tapInReach(R.id.etPassword)
        settle()
        assertTrue(register.allFragments().none { it is CountryPicker })
        register.etPassword.append("secret123")
        // The country field opens the country list, which shows its countries as it opens; typed "gh" leaves the
        // countries with "gh" in their names, and Ghana tapped there is the country the account is made with.
        register.tapInReach(R.id.etCountry)
        settle()
        val countries = register.allFragments().filterIsInstance<CountryPicker>().single()
        assertTrue(countries.shownNames().toString(), countries.shownNames().containsAll(listOf("Afghanistan", "Albania")))
        val search = countries.requireView().findViewById<EditText>(R.id.etSearch)
        assertTrue(register.canReach(search))
        search.append("g")
        settle()
        assertTrue(countries.shownNames().toString(), countries.shownNames().all { it.contains("g", ignoreCase = true) })
        search.append("h")
        settle()
        assertEquals(listOf("Afghanistan", "Ghana"), countries.shownNames())
        countries.tapShownRow(countries.items.indexOfFirst { it.countryName == "Ghana" })
        settle { register.countryFieldView.tag == "GH" }
        assertEquals("Ghana", register.countryFieldView.text.toString())
        // Under Create account, scrolled into the window, the user reads the terms notice (no explicit consent is asked here).
        val disclaimer = register.findViewById<TextView>(R.id.tvDisclaimer)
        val scroller = generateSequence(disclaimer.parent) { it.parent }.filterIsInstance<android.widget.ScrollView>().first()
        scroller.scrollTo(0, android.graphics.Rect(0, 0, disclaimer.width, disclaimer.height).also { scroller.offsetDescendantRectToMyCoords(disclaimer, it) }.bottom - scroller.height)
        val at = IntArray(2).also { disclaimer.getLocationInWindow(it) }
        assertTrue("the disclaimer ${disclaimer.width}x${disclaimer.height} at ${at[1]} is out of the window",
            disclaimer.isShown && at[1] >= 0 && at[1] + disclaimer.height <= register.window.decorView.height)
        assertEquals("By continuing you agree to the terms of service and privacy policy", disclaimer.text.toString())
        // A tap on its "terms of service" (a touch down and up on the words) opens the terms in the app's web screen.
        val terms = disclaimer.text.indexOf("terms of service") + 5
        val line = disclaimer.layout.getLineForOffset(terms)
        val x = disclaimer.totalPaddingLeft + disclaimer.layout.getPrimaryHorizontal(terms)
        val y = disclaimer.totalPaddingTop + (disclaimer.layout.getLineTop(line) + disclaimer.layout.getLineBottom(line)) / 2f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) disclaimer.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        val web = shadowOf(register).nextStartedActivity
        assertEquals(WebContainerActivity::class.java.name, web?.component?.className)
        assertEquals(SupportContact.termsOfServiceUrl, web?.getStringExtra("text"))
        // There the terms page is measured to the screen below the bar (a WebView under Robolectric keeps no frame).
        val termsScreen = Robolectric.buildActivity(WebContainerActivity::class.java, web).setup().get()
        settle(3)
        val page = termsScreen.findViewById<WebView>(R.id.wv)
        val below = termsScreen.findViewById<View>(R.id.container)
        assertEquals(SupportContact.termsOfServiceUrl, shadowOf(page).lastLoadedUrl)
        assertTrue("the page is ${page.measuredWidth}x${page.measuredHeight} in ${below.width}x${below.height}", page.isShown &&
            page.measuredWidth == below.width && page.measuredHeight == below.height - below.paddingTop - below.paddingBottom)
        register.tapInReach(R.id.bRegister)
        settle(150) { register.isFinishing }
        assertTrue(isUserSignedIn && userToken.isNotEmpty())
        val account = TestBackend.call("POST", "api/login", JSONObject().put("email", "ana@example.com").put("password", "secret123"))
        assertTrue(account.toString(), account.getJSONArray("details").toString().contains("""{"type":"country_code","content":"GH"}"""))

        // Signed out (once the sign-up has ended, closing its screen), the same email leads to the log-in screen.
        register.clearUserSession()
        val toLogin = continueWithEmail("ana@example.com")
        assertEquals(LoginActivity::class.java.name, toLogin?.component?.className)

        // A wrong password shows the app's error on the password field and signs no one in. The button says "Sign in"
        // (as the title does).
        val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        settle()
        val password = login.findViewById<EditText>(R.id.etPassword)
        val passwordLayout = login.passwordLayout as TextInputLayout
        password.setText("wrong-pass")
        assertEquals("Sign in", login.loginButton.text.toString())
        login.loginButton.performClick()
        settle { passwordLayout.error != null }
        assertEquals(login.getString(R.string.incorrect_password), passwordLayout.error?.toString())
        assertFalse(isUserSignedIn)

        // Back from "Forgot password" returns to the sign-in form.
        login.clickText("Forgot password")
        @Suppress("DEPRECATION") login.onBackPressed()
        assertFalse(login.isFinishing)
        assertEquals(View.VISIBLE, passwordLayout.visibility)

        // The right password stores the user's session and opens the main screen, as a sign-up does.
        shadowOf(login).clearNextStartedActivities()
        password.setText("secret123")
        login.loginButton.performClick()
        settle(150) { login.isFinishing }
        assertTrue(isUserSignedIn && userToken.isNotEmpty())
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity?.component?.className)

        // "Forgot password" sends the reset link to the address in the field.
        login.forgotPasswordButton.performClick()
        login.loginButton.performClick()
        settle { BackendServer.mailsTo("ana@example.com").any { it.contains("reset-password/") } }
        assertTrue(BackendServer.mailsTo("ana@example.com").any { it.contains("reset-password/") })
    }

    @Test
    fun socialSignUpBack() {
        TestBackend.start()
        // Outside the GDPR regions, leaving the social sign-up screen with back gives the consent nobody was asked for.
        inTimeZone("America/Chicago") {
            val app = RuntimeEnvironment.getApplication()
            val social = Robolectric.buildActivity(SocialRegisterActivity::class.java,
                app.intentFor<SocialRegisterActivity>("EMAIL" to "ana@example.com", "FIRST_NAME" to "Ana")).setup().get()
            settle()
            @Suppress("DEPRECATION") social.onBackPressed()
            settle { getDefault().contains("prefsKeyDataProcessingConsent") }
            assertTrue(social.isFinishing)
            assertTrue(getDefault().getBoolean("prefsKeyDataProcessingConsent", false))
        }
    }

    @Test
    fun registeringInTheGdprRegionsWaitsForTheTermsAndThePrivacyPolicy() {
        TestBackend.start()
        // In the GDPR regions, Create account waits until the user accepts both, by their named boxes.
        inTimeZone("Europe/Berlin") {
            val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
            settle()
            register.etPassword.setText("secret123")
            assertFalse(register.submitButton.isEnabled)
            register.clickText("Terms of service")
            register.clickText("Privacy policy")
            assertTrue(register.submitButton.isEnabled)
        }
    }

    /** Runs [block] with the device set to the time zone [id] (the app tells the GDPR regions by it). */
    private fun inTimeZone(id: String, block: () -> Unit) {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone(id))
        try {
            block()
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun continueAgainAfterInvalidEmail() {
        TestBackend.start()
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        settle()
        val email = landing.findViewById<EditText>(R.id.etEmail)
        // A mistyped address is turned down on the screen...
        email.setText("ana.example.com")
        landing.findViewById<View>(R.id.bContinue).performClick()
        settle()
        assertNull(shadowOf(landing).nextStartedActivity)
        // ...and the corrected one goes on to registration.
        email.setText("ana@example.com")
        landing.findViewById<View>(R.id.bContinue).performClick()
        settle()
        assertEquals(RegisterActivity::class.java.name, shadowOf(landing).nextStartedActivity?.component?.className)
    }

    @Test
    fun theFacebookIconOnTheLogInScreenDoesNotContinueWithTheEmail() {
        TestBackend.start()
        // A known address leads to the log-in screen.
        SignedInUser.account("ana@example.com")
        val toLogin = continueWithEmail("ana@example.com")
        assertEquals(LoginActivity::class.java.name, toLogin?.component?.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        settle(10)

        // The Facebook icon's frame is not the email button: a tap on it starts no other screen and leaves this one open.
        val icon = login.findViewById<View>(R.id.flLoginFacebookIcon)
        assertFalse(icon.hasOnClickListeners())
        shadowOf(login).clearNextStartedActivities()
        icon.performClick()
        settle(10)
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)
    }

    /**
     * A new user's sign-in from a fresh landing screen, which [answer] hands the provider's answer: the server takes it
     * and the user is signed in. Returns the name the drawer header of the main screen it opens shows.
     */
    private fun signUpFromLanding(answer: (LandingActivity) -> Unit): String {
        TestBackend.start()
        startAppServices()
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        answer(landing)
        settle(150) { landing.isFinishing }
        assertTrue(isUserSignedIn && userToken.isNotEmpty())
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        settle()
        return main.drawerHeader().findViewById<TextView>(R.id.tvName).text.toString()
    }

    @Test
    fun facebooksAnswerSignsTheUserIn() {
        // Landing's Facebook button hands the sign-in to the SDK, whose answer (the user's token and profile) comes back
        // to the landing screen as the SDK's profile callback hands it on; the server takes it and the user is signed in.
        val name = signUpFromLanding { landing ->
            landing.tapInReach(R.id.bLoginFacebook)
            assertEquals(FacebookActivity::class.java.name, shadowOf(landing).nextStartedActivity?.component?.className)
            val token = AccessToken("fb-token-1", FacebookSdk.getApplicationId(), "fb-user-1", listOf("public_profile", "email"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
            landing.onFacebookSignIn(token, "fay@example.com", "Fay", "Lin", false)
        }
        assertEquals("fay@example.com", getDefault().getString("user_email", null))
        // The main screen it opens names the new user in the drawer's header, as Facebook gave the names.
        assertEquals("Fay Lin", name)
    }

    @Test
    fun googlesAnswerSignsTheNewUserUp() {
        // Google's account picker (which needs Play services, not on this device) answers the landing screen's sign-in
        // request with the picked account; no account uses its address, so the app signs the user up with its names,
        // and the main screen it opens names him in the drawer's header.
        val account = GoogleSignInAccount.zaa("g-user-1", "g-token-1", "tomas.berg@example.org", "Tomas Berg", "Tomas", "Berg",
            null, Long.MAX_VALUE, "g-user-1", emptySet<Scope>())
        val picked = Intent().putExtra("googleSignInAccount", account)
        assertEquals("Tomas Berg", signUpFromLanding { it.onActivityResult(801, Activity.RESULT_OK, picked) })
    }

    @Test
    fun skipGoesOnAsAGuest() {
        TestBackend.start()
        startAppServices()
        // Landing's Skip opens the main screen for a guest: no one signed in, the session kept on the device.
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        landing.tapInReach(R.id.bSkip)
        val next = shadowOf(landing).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next?.component?.className)
        assertTrue(landing.isFinishing && isGuestMode())
        assertFalse(Robolectric.buildActivity(MainActivity::class.java, next).setup().get().isFinishing)
    }
}
