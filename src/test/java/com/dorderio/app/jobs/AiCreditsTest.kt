package com.dorderio.app.jobs

import android.widget.ProgressBar
import android.widget.TextView
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.utilities.AiCredits
import com.dorderio.businesscards.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.BackendServer

/** AI credits: the home screen's credits action opens the sheet of the user's AI credits, also for a user with none. */
@RunWith(RobolectricTestRunner::class)
class AiCreditsTest {
    @Before
    fun setUp() {
        startAppServices()
        TestBackend.start()
    }

    @After
    fun tearDown() = TestBackend.stop()

    @Test
    fun theCreditsActionShowsAUserWithoutCreditsNoneUsed() {
        SignedInUser.signUp(email = "jobs-aic@example.com")
        // The server's config switches credits on, fetched as the app's start fetches it.
        BackendServer.creditsEnabled(true)
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) }
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java, DrawerItem.HOME.intent().setClass(app, MainActivity::class.java)).setup().get()
        idle()

        // The toolbar's credits action, as the user taps it.
        shadowOf(main).optionsMenu.findItem(R.id.ai_credits).actionView!!.performClick()
        idle()

        // A new free user has no credits and no allowance: the sheet shows 0 of 0 and an empty bar.
        val sheet = main.supportFragmentManager.fragments.filterIsInstance<AiCredits>().single().requireView()
        assertEquals("0 of 0", sheet.findViewById<TextView>(R.id.tvCredit).text.toString())
        assertEquals(0, sheet.findViewById<ProgressBar>(R.id.progressAiCredits).progress)
    }
}
