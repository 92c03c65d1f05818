package com.dorderio.app.jobs

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.activity.TemplateAutomationActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.tour.BusinessOnboardingSetupIndustry
import com.dorderio.app.fragments.tour.OnboardingWelcome
import com.dorderio.app.fragments.tour.SetupScreenBusiness
import com.dorderio.app.fragments.tour.SetupScreenEmployees
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UserType
import com.dorderio.businesscards.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.BackendServer

/** Job 5, business path: a user who sets up for a business picks the industry and goes on to the team size. */
@RunWith(RobolectricTestRunner::class)
class BusinessOnboardingTest {
    @After fun tearDown() = TestBackend.stop()

    /** Lets the app's network calls (on the stand-in) and their main-thread answers finish. */
    private fun settle(until: () -> Boolean = { false }) {
        for (i in 0 until 60) { shadowOf(Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(100) }
    }

    @Test
    fun businessSetupSavesTheIndustryAndMovesOn() {
        val setup = otherIndustryPicked()
        fun shown() = setup.supportFragmentManager.fragments.map { it.javaClass.simpleName }

        // Going on saves it and opens the team size step.
        setup.findViewById<TextView>(R.id.bNext).performClick()
        settle { "SetupScreenEmployees" in shown() }
        assertTrue(shown().toString(), "SetupScreenEmployees" in shown())
        val details = TestBackend.call("GET", "business/users/me").getJSONArray("details").toString()
        assertTrue(details, details.contains("company_industry") && details.contains("other"))

        // The team size step names the business it was told ("Other") on its own line and stops its progress.
        val employees = setup.supportFragmentManager.fragments.filterIsInstance<SetupScreenEmployees>().single()
        val description = employees.requireView().findViewById<TextView>(R.id.tvDescription)
        settle { "Other" in description.text }
        assertTrue(description.text.toString(), "Other" in description.text && "\n" in description.text)
        assertEquals(View.GONE, employees.getMainProgressVisibility())
    }

    @Test
    fun workspaceIntroLeadsToTheIndustriesAndOnToTheAutomation() {
        // A business account, starting the setup as createWorkspaceFlow does: the intro page first.
        val setup = businessAccountSetup("argCreateWorkspaceFlow", true)
        fun shown() = setup.supportFragmentManager.fragments.map { it.javaClass.simpleName }
        val next = setup.findViewById<TextView>(R.id.bNext)
        settle { "BusinessOnboardingIntro" in shown() && next.isEnabled }
        assertTrue(next.isEnabled)

        // "Get started" opens the industry page, which lists the server's industries.
        next.performClick()
        settle { "BusinessOnboardingSetupIndustry" in shown() }
        val industries = setup.supportFragmentManager.fragments.filterIsInstance<BusinessOnboardingSetupIndustry>().single()
        settle { "Restaurant" in setup.visibleTexts() }
        assertTrue(setup.visibleTexts().toString(), setup.visibleTexts().containsAll(listOf("Restaurant", "Retail")))

        // Picking one (its row on screen) and going on saves it as the user's industry and opens the template automation for it.
        industries.tapShownRow(industries.items.indexOfFirst { it.title == "Restaurant" })
        settle { next.isEnabled }
        assertTrue(next.isEnabled)
        setup.tapShown(next)
        settle { shadowOf(setup).peekNextStartedActivity() != null }
        val automation = shadowOf(setup).nextStartedActivity
        assertEquals(TemplateAutomationActivity::class.java.name, automation?.component?.className)
        assertEquals("restaurant", automation.getStringExtra("argOnboardingWorkspaceForCustomization"))
        val details = TestBackend.call("GET", "business/users/me").getJSONArray("details").toString()
        assertTrue(details, details.contains("company_industry") && details.contains("restaurant"))

        // The automation loads the restaurant workspace's placeholders and shows them in pages.
        val screen = Robolectric.buildActivity(TemplateAutomationActivity::class.java, automation).setup().get()
        val buttons = screen.findViewById<View>(R.id.llButtons)
        settle { buttons.visibility == View.VISIBLE || screen.isFinishing }
        assertFalse(screen.isFinishing)
        val labels = screen.sections.orEmpty().map { page -> page.entries.mapNotNull { it.config.label } }
        assertTrue(labels.toString(), labels.size == 3 && "Restaurant name" in labels[0] && "Main colour" in labels[2])
    }

    @Test
    fun aNewUsersDrawerHeaderCreateWorkspaceOpensTheBusinessOnboarding() {
        // A user who has just signed up (on the web) logs in from the landing screen, starts the app from the launcher
        // and opens the drawer.
        startAppServices()
        Cache.companies = null
        TestBackend.start()
        SignedInUser.account("ana@example.com", firstName = "Ana")
        logInFromTheLandingScreen("ana@example.com", "secret-pass-1")
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        settle()
        main.openDrawerByHamburger()
        generateSequence { shadowOf(main).nextStartedActivity }.toList()

        // The header's "Create workspace" opens the account setup on the business onboarding's intro.
        val create = main.drawerHeader().findViewById<TextView>(R.id.bCompany)
        assertEquals(main.getString(R.string.create_workspace), create.text.toString())
        main.tapShown(create)
        val started = generateSequence { shadowOf(main).nextStartedActivity }.last { it.component?.className == AccountSetupActivity::class.java.name }
        val setup = Robolectric.buildActivity(AccountSetupActivity::class.java, started).setup().get()
        fun shown() = setup.supportFragmentManager.fragments.map { it.javaClass.simpleName }
        val next = setup.findViewById<TextView>(R.id.bNext)
        settle { "BusinessOnboardingIntro" in shown() && next.isEnabled }
        assertEquals(listOf("BusinessOnboardingIntro"), shown())
        val intro = setup.findViewById<TextView>(R.id.tvMarketingContent)
        assertTrue(setup.visibleTexts().toString(), intro.text.isNotBlank() && intro.text.toString() in setup.visibleTexts())
        assertTrue(next.isEnabled && setup.canReach(next))
    }

    @Test
    fun welcomeStepSavesTheChoiceAndMovesOn() {
        // A business account, starting the setup as MainActivity.startAccountSetup does: the welcome page first.
        val setup = businessAccountSetup("argSkipWelcome", false)
        fun shown() = setup.supportFragmentManager.fragments.map { it.javaClass.simpleName }
        val welcome = setup.supportFragmentManager.fragments.filterIsInstance<OnboardingWelcome>().single()
        settle { "For my business or my work" in setup.visibleTexts() }

        // Picking an answer (its row on screen) enables Continue, which saves it and leaves the welcome page.
        welcome.tapShownRow(welcome.items.indexOf(UserType.BUSINESS))
        val next = setup.findViewById<TextView>(R.id.bNext)
        settle { next.isEnabled }
        setup.tapShown(next)
        settle { "OnboardingWelcome" !in shown() }
        assertTrue(shown().toString(), "OnboardingWelcome" !in shown())
        val details = TestBackend.call("GET", "business/users/me").getJSONArray("details").toString()
        assertTrue(details, details.contains("dorderio_general_use"))
    }

    @Test
    fun industryThatCannotBeSavedTellsTheUser() {
        val setup = otherIndustryPicked()
        fun shown() = setup.supportFragmentManager.fragments.map { it.javaClass.simpleName }

        // The server cannot be reached when the industry is saved: the step stays and the user is told why.
        BackendServer.stop()
        setup.findViewById<TextView>(R.id.bNext).performClick()
        val message = "Please check your connection"
        settle { message in setup.visibleTexts() || ShadowToast.getTextOfLatestToast() == message }
        assertTrue(setup.visibleTexts().toString(), message in setup.visibleTexts() || ShadowToast.getTextOfLatestToast() == message)
        assertTrue(shown().toString(), "SetupScreenEmployees" !in shown())
    }

    /**
     * A signed-in user's account setup, started from the drawer's Learn more, where "Business" leads to the industry
     * page and the industry listed last ("other") is picked, its row scrolled to on screen.
     */
    private fun otherIndustryPicked(): AccountSetupActivity {
        val setup = learnMoreSetup()
        fun shown() = setup.supportFragmentManager.fragments.map { it.javaClass.simpleName }
        setup.tapShown(setup.findViewById(R.id.rbBusiness))
        setup.tapShown(setup.findViewById(R.id.bNext))
        settle { "SetupScreenBusiness" in shown() }
        val industries = setup.supportFragmentManager.fragments.filterIsInstance<SetupScreenBusiness>().single()
        settle { industries.items.isNotEmpty() }
        industries.tapShownRow(industries.items.size - 1)
        return setup
    }

    /** A signed-in user with a workspace of their own (a business account), whose account setup starts with [extra] set. */
    private fun businessAccountSetup(extra: String, value: Boolean): AccountSetupActivity {
        TestBackend.start()
        TestBackend.account()
        val app = RuntimeEnvironment.getApplication()
        TestBackend.call("POST", "brand/companies", JSONObject().put("name", "Ana's Bakery"))
        logInFromTheLandingScreen("ana@example.com", "secret123")
        return Robolectric.buildActivity(AccountSetupActivity::class.java, Intent(app, AccountSetupActivity::class.java).putExtra(extra, value)).setup().get()
    }
}
