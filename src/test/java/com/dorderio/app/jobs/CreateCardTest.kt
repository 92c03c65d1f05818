package com.dorderio.app.jobs

import android.content.Intent
import com.dorderio.app.AppConfig
import com.dorderio.app.activity.businesscard.CardOnboardingActivity
import com.dorderio.app.fragments.businesscard.tour.CreateCardFragment
import com.dorderio.core.base.getDefault
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The digital card onboarding's last page creates the card from the answers collected, then closes the onboarding. */
@RunWith(RobolectricTestRunner::class)
class CreateCardTest {
    @After fun tearDown() = TestBackend.stop()

    @Test
    fun onboardingCreatesTheCardOnTheServer() {
        TestBackend.start()
        startAppServices()
        SignedInUser.signUp(email = "jobs-u3@example.com")

        // The answers of the earlier onboarding pages, kept as the onboarding keeps them while the guest signs up.
        getDefault().edit().putString("prefsKeyPendingDigitalCard",
            """{"firstName":"Ana","lastName":"Lopez","email":"ana@example.com","company":"Acme","job":"CEO"}""").commit()

        // The onboarding in its loading-only form: the create page is its only page.
        val app = RuntimeEnvironment.getApplication()
        val onboarding = Robolectric.buildActivity(CardOnboardingActivity::class.java,
            Intent(app, CardOnboardingActivity::class.java).putExtra(AppConfig.ARG_JUST_SHOW_LOADING, true)).setup().get()
        assertTrue(onboarding.supportFragmentManager.fragments.any { it is CreateCardFragment })
        for (i in 0 until 50) { settle(1); if (onboarding.isFinishing) break }

        // The card is on the server with the collected names, and the onboarding has closed.
        val cards = JSONArray(SignedInUser.call("GET", "v2/cards"))
        assertEquals(cards.toString(), 1, cards.length())
        val card = cards.getJSONObject(0).toString()
        for (value in listOf("Ana", "Lopez", "ana@example.com", "Acme", "CEO")) assertTrue(card, card.contains("\"$value\""))
        assertTrue(onboarding.isFinishing)
    }
}
