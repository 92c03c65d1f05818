package com.dorderio.app.jobs

import android.view.View
import android.widget.TextView
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.activity.BusinessOnboardingProgressActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.fetchCompanies
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.PendingDesignRequest
import com.dorderio.app.network.ws.PendingDesignWsPinger
import com.dorderio.app.network.ws.SocketBuilder
import com.dorderio.app.utilities.TemplateAutomation
import com.dorderio.businesscards.R
import com.dorderio.core.util.intentOf
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import stubs.server.BackendServer

/** Job: after template automation, the business onboarding progress screen follows the workspace's automation. */
@RunWith(RobolectricTestRunner::class)
class OnboardingProgressTest {
    @After fun tearDown() {
        runBlocking { PendingDesignWsPinger.closeSocket() }
        TestBackend.stop()
    }

    @Test
    fun progressScreenFollowsTheWorkspaceAutomation() {
        TestBackend.start()
        TestBackend.signedInUser()
        startAppServices()
        // The pending-design socket has a fixed address (no environment override): point it at the stand-in's.
        PendingDesignWsPinger::class.java.getDeclaredField("socketBuilder").apply { isAccessible = true }
            .set(null, SocketBuilder.forUrl(BackendServer.wsUrl()))

        // A new business workspace, loaded into the app's companies as the workspace setup does.
        val workspace = TestBackend.call("POST", "brand/companies", JSONObject().put("name", "Ana's Bakery")).getLong("id")
        runBlocking { Dorderio.repository.fetchCompanies() }

        // An automation running in that workspace (a free template: the premium ones charge credits, which a new
        // account can't pay), tracked as submitAutomation tracks it.
        val items = TestBackend.call("GET", "brand/companies/1/templates").getJSONArray("items")
        val template = (0 until items.length()).map { items.getJSONObject(it) }.first { !it.optBoolean("is_premium") }
        val automation = TestBackend.call("POST", "brand/companies/$workspace/content-automations/template",
            JSONObject().put("template", template.getLong("id")))
        runBlocking {
            TemplateAutomation.addOrUpdatePendingDesignRequest(
                PendingDesignRequest(automation.getString("id"), AutomationType.WORKSPACE).apply { companyId = workspace })
        }

        // Started as submitAutomation starts it.
        val app = RuntimeEnvironment.getApplication()
        val intent = intentOf(app, BusinessOnboardingProgressActivity::class.java,
            "argCompanyId" to workspace, "argOnboardingWorkspaceForCustomization" to "restaurant")
        val activity = Robolectric.buildActivity(BusinessOnboardingProgressActivity::class.java, intent).setup().get()
        val preview = activity.findViewById<TextView>(R.id.bPreview)
        // The header names the workspace.
        assertTrue(activity.visibleTexts().toString(), "Ana's Bakery" in activity.visibleTexts())

        // On resume the screen listens on the automation's status channel; the server's progress moves the percentage up.
        val later = (1..100).map { app.getString(R.string.preview_workspace_d_ready, it) }
        for (i in 0 until 50) { settle(1); if (preview.text.toString() in later) break }
        assertTrue(preview.text.toString(), preview.text.toString() in later)
        // The list of what the workspace gets has room on the screen.
        assertTrue(activity.findViewById<View>(R.id.rvFeatures).height > 0)
    }

    @Test
    fun aSubmittedWorkspaceReachesItsReadyStateNamedWithPreviewEnabledAndGetStartedSwitchesToIt() {
        // The business onboarding's last step, submitted (the upgrade offered at the session start left).
        val automation = restaurantAutomation()
        Shadows.shadowOf(automation).nextStartedActivityForResult
        val started = automation.submitRestaurant("Ana's Tacos")

        // The progress screen follows the workspace's designs to its ready state, names the workspace made, and Preview
        // has become tappable.
        val activity = Robolectric.buildActivity(BusinessOnboardingProgressActivity::class.java, started).setup().get()
        val ready = activity.getString(R.string.your_workspace_is_ready)
        for (i in 0 until 50) { settle(1); if (ready in activity.visibleTexts()) break }
        assertTrue(activity.visibleTexts().toString(), ready in activity.visibleTexts() && "Restaurant" in activity.visibleTexts())
        assertTrue(activity.findViewById<TextView>(R.id.bPreview).isEnabled)

        // Get started, tapped inside the window, opens the app in that workspace: its main screen's drawer header names it.
        activity.tapInReach(R.id.bStart)
        settle()
        val reopen = Shadows.shadowOf(activity).nextStartedActivity
        assertEquals(AppReopenActivity::class.java.name, reopen?.component?.className)
        val reopened = Robolectric.buildActivity(AppReopenActivity::class.java, reopen).setup().get()
        settle()
        val opened = Shadows.shadowOf(reopened).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened?.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
        settle()
        main.openDrawerByHamburger()
        assertEquals("Restaurant", main.navigationView.getHeaderView(0).findViewById<TextView>(R.id.bCompany).text.toString())
    }
}
