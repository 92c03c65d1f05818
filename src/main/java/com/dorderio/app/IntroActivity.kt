/*
 * An intro tour built on TourActivity fills its pages according to app flags, logs which pages are
 * viewed and toggles the skip and next buttons near the end of the tour. When the tour closes,
 * finish decides where the user goes next: account setup, sign-in, the main screen, or nowhere.
 * The introCompleted flag, set by onBeforeFinish, lets finish tell a completed tour from a
 * dismissed one. Account setup is started for a result, and its return leads to goToGuestOrSignIn.
 * Every route ends in superFinish, which closes the activity without running the overridden finish
 * again.
 */
package com.dorderio.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.CookiesKt
import com.dorderio.app.utilities.hasExtendedIntro
import com.dorderio.app.utilities.hasLocalAccount
import com.dorderio.app.utilities.isBusinessCardsApp
import com.dorderio.app.utilities.isBusinessCardsFlavor
import com.dorderio.app.utilities.isIntroOnly
import com.dorderio.app.utilities.Session
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.refreshStartupData
import com.dorderio.app.utilities.requiresSignIn
import com.dorderio.app.utilities.showsAccountSetup
import com.dorderio.app.utilities.signInIntent
import com.dorderio.app.utilities.supportsWideNavBar
import com.dorderio.app.utilities.userPreferences
import com.dorderio.app.utilities.usesAlternateIntro
import com.dorderio.businesscards.R
import com.dorderio.core.activity.TourActivity
import com.dorderio.core.base.aspectRatio
import com.dorderio.core.base.defaultPreferences
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.set
import com.dorderio.core.util.disablingOnBoarding
import com.dorderio.core.util.grantingRuntimePermissions
import com.dorderio.core.util.intentFor
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import kotlinx.coroutines.launch

class IntroActivity : TourActivity() {
    /**
     * Stays false unless onBeforeFinish runs, so finish logs "Dismissed intro" for any other way
     * of leaving.
     */
    private var introCompleted = false

    /**
     * When true, onPageSelected leaves the final page out of its counts.
     */
    override fun isLastPageExcluded() = showsAccountSetup() || hasExtendedIntro

    override fun onBeforeFinish() {
        introCompleted = true

        Analytics.track("Completed intro")
    }

    override fun onDataSetChanged(ignoreSavedState: Boolean, resetSelectedPage: Boolean) {
        notifyDataSetChanged(ignoreSavedState, resetSelectedPage)
        // Keep the bottom of the page in view
        findViewById<View>(R.id.scrollView).let { it as? ScrollView }?.fullScroll(View.FOCUS_DOWN)
    }

    /**
     * Sign-in is opened only when nobody is signed in, no session is started, no local account
     * exists and sign-in is required; in every other case the activity simply closes.
     */
    fun goToGuestOrSignIn() {
        if (!isSignedIn() && !Session.isStarted && !hasLocalAccount() && requiresSignIn())
            startActivityThen(signInIntent("Guest")) {
                superFinish()
            }
        else
            superFinish()
    }

    override val layoutId get() = R.layout.activity_intro

    override fun finish() {
        // The first-run flag is cleared under a key that depends on the flavor.
        defaultPreferences()[if (isBusinessCardsFlavor()) "prefsKeyShowCardIntro" else "first_run"] = false
        val argStartSession = intent.getBooleanExtra("argStartSession", false)
        // True only when the caller asked to start a session and a user is already signed in.
        val sessionStarted = argStartSession && isSignedIn()

        if (!introCompleted)
            Analytics.track("Dismissed intro")

        if (isIntroOnly) {
            super.finish()
        } else {
            // The skip flag is saved before account setup starts, so a later finish takes the else
            // branch and setup is shown at most once per preference store.
            if (showsAccountSetup() && !defaultPreferences().getBoolean("prefsKeySkipSetup", false) &&
                Firebase.remoteConfig.getBoolean("setup_before_upgrade")
            ) {
                defaultPreferences()["prefsKeySkipSetup"] = true
                startActivityForResult(intentFor<AccountSetupActivity>(), RC_ACCOUNT_SETUP)
            } else {
                // Callers that do not pass argStartSession go straight to guest or sign-in
                // whenever any signed-in, session or local-account state exists. For example,
                // hasLocalAccount() returning true ends here even if auto_enter is true.
                if (!argStartSession) {
                    if (hasExtendedIntro || isSignedIn() || Session.isStarted || hasLocalAccount()) {
                        goToGuestOrSignIn()
                        return
                    }

                    // Only continue on our own when the auth config asks for it
                    val autoEnter = Dorderio.pushData?.optJSONObject("auth")
                        ?.optJSONObject(CookiesKt.authProviderKey())?.optBoolean("auto_enter")

                    if (autoEnter != true) {
                        goToGuestOrSignIn()
                        return
                    }
                }

                // With no signed-in session, the app switches to offline mode and starts a session
                // before moving on.
                if (!sessionStarted) {
                    defaultPreferences()["offline_mode"] = true
                    defaultPreferences()["prefsKeyWhatsNewInReleaseVersionShown"] = 5
                    CookiesKt.startSession(this, true)
                }

                // A signed-in caller is sent to "Sign up", and a guest to "Guest", when sign-in is
                // required; otherwise MainActivity opens with prefsKeyNew.
                val nextIntent = if (requiresSignIn()) {
                    if (!sessionStarted)
                        userPreferences()["prefsKeyNew"] = true

                    signInIntent(if (sessionStarted) "Sign up" else "Guest")
                } else {
                    userPreferences()["prefsKeyNew"] = false
                    intentFor<MainActivity>(
                        "prefsKeyNew" to true
                    )
                }

                val startIntent = nextIntent.putExtra("argStartSession", true)
                startIntent.disablingOnBoarding()
                startIntent.grantingRuntimePermissions()

                // The activity closes only after the next one is started, and sign-in activities
                // are scheduled to close only for the guest path.
                startActivityThen(startIntent) {
                    if (!sessionStarted)
                        scheduleTask("cmdCloseSignInActivities")
                    superFinish()
                }
            }
        }
    }

    /**
     * This calls TourActivity's finish, which bypasses the routing in this class's finish.
     */
    private fun superFinish() {
        super.finish()
    }

    override fun rebuildPages() {
        // For example, an extended intro without the alternate or intro-only mode gives 6 pages,
        // and each page uses the same Screen.TOUR_INTRO.
        val pageCount =
            when {
                usesAlternateIntro() || isIntroOnly -> 5
                hasExtendedIntro -> 6
                else -> 4
            }

        for (page in 1..pageCount) {
            addPage(Screen.TOUR_INTRO)
        }
    }

    override fun isSkipButtonHidden() = showsAccountSetup()

    override val doneText get () = R.string.get_started

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is ignored, so setup that is completed or cancelled both lead to
        // goToGuestOrSignIn.
        when (requestCode) {
            RC_ACCOUNT_SETUP -> goToGuestOrSignIn()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (isBusinessCardsFlavor()) {
            (skipButton as? TextView)?.setText(R.string.get_started)
        }

        // This is tied to the activity lifecycle, and startup data is refreshed only after
        // withConfig returns.
        lifecycleScope.launch {
            Dorderio.configRepository().withConfig()
            refreshStartupData()
        }
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        // With 6 pages and the last one excluded, pagesWithoutLastOne is 5, so position 4 is the
        // last screen and position 5 is not logged.
        val pagesWithoutLastOne = if (isLastPageExcluded()) (count - 1) else count
        val isLastScreen = position == pagesWithoutLastOne - 1

        if (!isLastPageExcluded() || position < pagesWithoutLastOne) {
            Analytics.track("Viewing intro ${position + 1}")
        }

        if ((showsAccountSetup() || hasExtendedIntro) && position < pagesWithoutLastOne) {
            val useWideNavBar = supportsWideNavBar && !isTablet && !isBusinessCardsApp && aspectRatio < 2
            if (useWideNavBar)
                nextButton?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT

            // On the last counted screen, skip becomes visible. Next is removed from layout in the
            // business cards app; elsewhere it is made invisible, and it keeps its space at 32dp
            // when the wide nav bar is used.
            if (isLastScreen) {
                skipButton?.visibility = View.VISIBLE
                nextButton?.let {
                    if (isBusinessCardsApp)
                        it.visibility = View.GONE
                    else {
                        if (useWideNavBar)
                            nextButton?.layoutParams?.height = 32.dpToPixelsInt
                        it.visibility = View.INVISIBLE
                    }
                }
            } else {
                skipButton?.visibility = if (isBusinessCardsApp || useWideNavBar) View.GONE else View.INVISIBLE
                nextButton?.visibility = View.VISIBLE
            }

            // Changing the height in layoutParams takes effect only after a new layout pass.
            if (useWideNavBar)
                nextButton?.requestLayout()
        }
    }

    companion object {
        /**
         * This must match the code checked in onActivityResult.
         */
        private const val RC_ACCOUNT_SETUP = 1121
    }
}
