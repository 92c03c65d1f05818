package com.dorderio.app.jobs

import android.content.ContentProvider
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.businesscard.CardOnboardingActivity
import com.dorderio.app.fragments.businesscard.tour.CreateCardFragment
import com.dorderio.app.fragments.businesscard.tour.OnboardingLogoFragment
import com.dorderio.app.fragments.editor.OnlineElementPicker
import com.dorderio.app.utilities.userPreferences
import com.dorderio.businesscards.R
import com.dorderio.multiplatform.feature.logoAi.vm.LogoAiMainViewModel
import com.dorderio.core.base.getDefault
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.BackendServer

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

    @Test
    fun generateWithAiOnTheLogoPageOpensTheAiScreen() {
        // The AI screen gets its context from the compose resources provider Android starts with the app; animations
        // are off, as on a test device (see AiImageTest).
        val app = RuntimeEnvironment.getApplication()
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        @Suppress("UNCHECKED_CAST")
        Robolectric.setupContentProvider(Class.forName("org.jetbrains.compose.resources.AndroidContextProvider") as Class<ContentProvider>)
        TestBackend.start()
        // The server's config switches credits on, fetched as the app's start fetches it.
        BackendServer.creditsEnabled(true)
        startAppServices()
        SignedInUser.signUp(email = "jobs-u4@example.com")
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) }

        // The onboarding as the digital cards tab's "Add card" starts it; name, contact and company pages lead to the logo.
        val onboarding = Robolectric.buildActivity(CardOnboardingActivity::class.java,
            Intent(app, CardOnboardingActivity::class.java)).setup().get()
        settle(2)
        // The account refresh after the session start stored a balance of 3 credits, which the AI needs.
        userPreferences().edit().putInt(AppConfig.PREFS_KEY_CREDIT, 3).commit()
        toTheLogoPage(onboarding)
        // Back leaves the logo page for the company page (no AI screen is open to close first), whose Next leads back.
        @Suppress("DEPRECATION") onboarding.onBackPressed()
        settle(2)
        assertEquals(2, onboarding.selectedPosition)
        fillAndNext(onboarding, R.id.etCompanyName, "Acme")
        val logoPage = onboarding.supportFragmentManager.fragments.filterIsInstance<OnboardingLogoFragment>().single()
        val aiButton = logoPage.requireView().findViewById<View>(R.id.bAi)
        assertEquals(View.VISIBLE, aiButton.visibility)

        // "Generate logo with AI" opens the AI logo screen over the onboarding, its description filled from the card's
        // company, and starts generating; the stand-in's AI answers that the account has no tokens, so the credit packs open.
        aiButton.performClick()
        settle()
        val form = ViewModelProvider(onboarding)["logoai-main-screen", LogoAiMainViewModel::class.java]
        assertEquals("Acme", form.state.value.descriptionInput)
        val next = shadowOf(onboarding).nextStartedActivity
        assertEquals(CreditPacksActivity::class.java.name, next?.component?.className)
        assertEquals("AI logo from CARD_ONBOARDING_LOGO", next!!.getStringExtra("argReason"))
    }

    /** Fills the onboarding's page showing [field] with [text] and taps its Next. */
    private fun fillAndNext(onboarding: CardOnboardingActivity, field: Int, text: String) {
        val page = onboarding.supportFragmentManager.fragments.first { it.isResumed && it.view?.findViewById<View>(field) != null }
        page.requireView().findViewById<EditText>(field).setText(text)
        page.requireView().findViewById<View>(R.id.bNext).performClick()
        settle(2)
    }

    /** The name, contact and company pages, each filled and its Next tapped, lead to the logo page. */
    private fun toTheLogoPage(onboarding: CardOnboardingActivity) {
        fillAndNext(onboarding, R.id.etFirstName, "Ana")
        fillAndNext(onboarding, R.id.etEmail, "ana@example.com")
        fillAndNext(onboarding, R.id.etCompanyName, "Acme")
    }

    @Test
    fun aStockElementPickedOnTheLogoPageBecomesTheCardsLogo() {
        TestBackend.start()
        startAppServices()
        SignedInUser.signUp(email = "jobs-u5@example.com")
        val app = RuntimeEnvironment.getApplication()
        val onboarding = Robolectric.buildActivity(CardOnboardingActivity::class.java,
            Intent(app, CardOnboardingActivity::class.java)).setup().get()
        settle(2)
        toTheLogoPage(onboarding)
        val logoPage = onboarding.supportFragmentManager.fragments.filterIsInstance<OnboardingLogoFragment>().single()

        // The page's add button opens the photo picker; its Stock tab searched for "badge" lists the Star badge, whose cell
        // is tapped where it lies whole inside the window.
        logoPage.addView.performClick()
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, shadowOf(onboarding).nextStartedActivity).setup().get()
        settle()
        picker.clickText(app.getString(R.string.stock))
        // The pager slides to the tab's page over the frames the device draws.
        repeat(10) { picker.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }; settle(1) }
        assertTrue("search field out of reach", picker.canReach(picker.searchField!!))
        picker.searchField!!.setText("badge")
        picker.searchField!!.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle(30)
        val elements = picker.pageFragments[picker.selectedPosition] as OnlineElementPicker
        assertEquals(listOf("Star badge"), elements.items.map { it.description })
        elements.tapShownRow(0)

        // The picker closes, and the badge is the card's logo, shown on the page, which now offers Next.
        assertTrue(picker.isFinishing)
        val logo = logoPage.cardLoginViewModel.stateFlow.value.logo
        assertTrue("logo: $logo", logo?.contains("/files/stock/ph-star.") == true)
        assertEquals(View.VISIBLE, logoPage.removeView.visibility)
        assertEquals(View.VISIBLE, logoPage.requireView().findViewById<View>(R.id.bNext).visibility)
    }
}
