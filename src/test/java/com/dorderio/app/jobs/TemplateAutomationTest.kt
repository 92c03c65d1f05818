package com.dorderio.app.jobs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.BusinessOnboardingProgressActivity
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.activity.TemplateAutomationActivity
import com.dorderio.app.fragments.template.Templates
import com.dorderio.app.model.DesignTemplate
import com.dorderio.app.network.ws.PendingDesignWsPinger
import com.dorderio.app.network.ws.SocketBuilder
import com.dorderio.app.utilities.activeCompanyId
import com.dorderio.app.widget.progressFab.ProgressFab
import com.dorderio.businesscards.R
import com.dorderio.core.util.intentOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.BackendServer

@RunWith(RobolectricTestRunner::class)
class TemplateAutomationTest {
    @After
    fun tearDown() {
        runBlocking { PendingDesignWsPinger.closeSocket() }
        TestBackend.stop()
    }

    @Test
    fun automationStartsOnItsOwnLayout() {
        TestBackend.start()
        TestBackend.signedInUser()

        // A collection of the catalogue that supports automation starts the screen with its id, company and title (Formats).
        val collection = TestBackend.call("GET", "brand/companies/dorderio/campaigns").getJSONArray("items")
            .let { items -> (0 until items.length()).map { items.getJSONObject(it) } }
            .first { it.optBoolean("is_auto_create_enabled") }
        val app = RuntimeEnvironment.getApplication()
        val intent = intentOf(app, TemplateAutomationActivity::class.java,
            "argCampaignId" to collection.getLong("id"), "argCompanyId" to 0L, "text" to collection.optString("name"))
        val activity = Robolectric.buildActivity(TemplateAutomationActivity::class.java, intent).setup().get()

        // The placeholders load from the server (the screen shows its progress meanwhile).
        val buttons = activity.findViewById<View>(R.id.llButtons)
        for (i in 0 until 50) {
            if (buttons.visibility == View.VISIBLE || activity.isFinishing) break
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }

        // The automation's own layout (not the plain pager's) shows the collection's placeholder pages.
        assertFalse(activity.isFinishing)
        assertNotNull(activity.findViewById<View>(R.id.tvPageTitle))
        assertEquals(View.VISIBLE, buttons.visibility)
        assertTrue(activity.pages.isNotEmpty())

        // Next with the page's fields left empty warns: its buttons say what they do, and filling in the empty fields
        // closes the warning on the same page.
        activity.findViewById<ProgressFab>(R.id.progressFab).fab.performClick()
        settle(1)
        val warning = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Fill in the empty fields", "Continue with empty fields"),
            listOf(R.id.bEdit, R.id.bIgnore).map { warning.findViewById<TextView>(it).text.toString() })
        warning.clickText("Fill in the empty fields")
        assertFalse(warning.isShowing || activity.isFinishing)
        assertEquals(0, activity.selectedPosition)
    }

    @Test
    fun aPickedTemplateAutomatesItsFormatsCollection() {
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-auto@example.com")
        runBlocking { Dorderio.formatsRepository.fetchSections(activeCompanyId.toString(), ifChanged = false) }

        // A flyer template in the picker: its Automate action starts the automation for the collection of its format.
        val flyer = Dorderio.formatsRepository.formats().first { it.getStringId() == "flyer" }
        val intent = Intent(RuntimeEnvironment.getApplication(), PickTemplateActivity::class.java).putExtra("argLayoutFormat", flyer.formatToString())
        val grid = Robolectric.buildActivity(PickTemplateActivity::class.java, intent).setup().get().supportFragmentManager.fragments.single() as Templates
        for (i in 0 until 50) { if (grid.items.any { it is DesignTemplate }) break; settle(1) }
        assertEquals("Flyers", grid.getCampaignFor(grid.items.first { it is DesignTemplate })?.name)
    }

    @Test
    fun workspaceSubmitSetsUpTheWorkspaceAndShowsItsProgress() {
        val activity = restaurantAutomation()
        val shadow = shadowOf(activity)
        // The session starts on this first screen: a signed-in user without a plan is offered the upgrade first.
        assertEquals("Signed in session start", shadow.nextStartedActivityForResult?.intent?.getStringExtra("argReason"))

        // Besides Next, the workspace's pages offer Back and Skip.
        assertTrue(activity.visibleTexts().toString(), activity.visibleTexts().containsAll(listOf("Back", "Skip")))
        val started = activity.submitRestaurant("Ana's Tacos")

        // The workspace is set up on the server, and the onboarding's progress screen follows its content's creation.
        val workspace = TestBackend.call("GET", "brand/companies/restaurant")
        assertTrue(workspace.toString(), workspace.getBoolean("customisation")
            && workspace.getJSONObject("publish_configuration").getString("company_id") == "restaurant")
        assertEquals(BusinessOnboardingProgressActivity::class.java.name, started?.component?.className)
        assertEquals(workspace.getLong("id"), started!!.getLongExtra("argCompanyId", -1L))
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals("restaurant", shadow.resultIntent.getStringExtra("argOnboardingWorkspaceForCustomization"))
    }

    @Test
    fun aCollectionsTypedTextsReachItsDesigns() {
        TestBackend.start()
        val session = TestBackend.signedInUser(email = "felix@example.com", name = "Felix Braun")
        startAppServices()
        // A device with the Play Store, which the session start asks for the user's purchases (none).
        TestPlayStore.install { null }
        // The pending-design socket has a fixed address (no environment override): point it at the stand-in's.
        PendingDesignWsPinger::class.java.getDeclaredField("socketBuilder").apply { isAccessible = true }
            .set(null, SocketBuilder.forUrl(BackendServer.wsUrl()))

        // The collection "Posters", started as Formats starts it.
        val posters = TestBackend.call("GET", "brand/companies/dorderio/campaigns").getJSONArray("items")
            .let { items -> (0 until items.length()).map { items.getJSONObject(it) } }.first { it.optString("name") == "Posters" }
        val intent = intentOf(RuntimeEnvironment.getApplication(), TemplateAutomationActivity::class.java,
            "argCampaignId" to posters.getLong("id"), "argCompanyId" to 0L, "text" to "Posters")
        val activity = Robolectric.buildActivity(TemplateAutomationActivity::class.java, intent).setup().get()
        val buttons = activity.findViewById<View>(R.id.llButtons)
        for (i in 0 until 50) { if (buttons.visibility == View.VISIBLE) break; settle(1) }

        // On each page the user types the texts (First name becomes the bakery's name), then Next, and Next past the last.
        val typed = mapOf("First name" to "Braun's Bakery", "Job title" to "Sourdough since 1921", "Company" to "Braun & Sons")
        val next = activity.findViewById<ProgressFab>(R.id.progressFab).fab
        for (i in 0 until 20) {
            val fields = (activity.currentPlaceholdersFragment as? Fragment)?.view?.findViewById<ViewGroup>(R.id.llPlaceholders)
            if (fields != null) (0 until fields.childCount).map { fields.getChildAt(it) }.filterIsInstance<EditText>()
                .forEach { field -> typed[field.hint?.toString()]?.let { field.setText(it) } }
            if (activity.selectedPosition == activity.pages.size - 1) break
            next.performClick(); settle(1)
        }
        // What was typed is the placeholders' value in the app.
        assertEquals(typed.values.toSet(), activity.sections!!.flatMap { it.entries }.mapNotNull { it.value }.toSet())
        next.performClick()
        // A further Next while the designs are being made submits nothing more.
        settle(1)
        next.performClick()

        // Once they are made, the screen closes and the collection's folder opens.
        for (i in 0 until 100) { if (activity.isFinishing) break; settle(1) }
        assertTrue(activity.isFinishing)
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        val company = session.getLong("company_id")
        val folders = TestBackend.call("GET", "brand/companies/$company/designs-folders/root/children").getJSONArray("items")
        assertEquals(folders.toString(), 1, folders.length())
        val folder = folders.getJSONObject(0)
        assertEquals("Posters", folder.getString("name"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(folder.getLong("id"), opened?.getLongExtra("argFolderId", -1L))

        // One set: a design of each of the collection's templates, in that folder, carrying the typed texts.
        val designs = TestBackend.call("GET", "brand/companies/$company/designs").getJSONArray("items")
            .let { items -> (0 until items.length()).map { items.getJSONObject(it) } }
        val templates = TestBackend.call("GET", "brand/companies/dorderio/campaigns/${posters.getLong("id")}/templates").getJSONArray("items")
        assertEquals(templates.length(), designs.size)
        assertTrue(designs.all { it.optLong("folder") == folder.getLong("id") })
        for (design in designs) {
            val texts = design.getJSONArray("pages").getJSONObject(0).getJSONArray("elements")
                .let { els -> (0 until els.length()).map { els.getJSONObject(it).optString("text") } }
            assertTrue(texts.toString(), texts.any { "Braun's Bakery" in it } && "Sourdough since 1921" in texts && "Braun & Sons" in texts)
        }
    }
}

/** A signed-in user's template automation for the restaurant workspace, started as the onboarding's industry step starts it. */
internal fun restaurantAutomation(): TemplateAutomationActivity {
    TestBackend.start()
    TestBackend.signedInUser()
    startAppServices()
    // The pending-design socket has a fixed address (no environment override): point it at the stand-in's.
    PendingDesignWsPinger::class.java.getDeclaredField("socketBuilder").apply { isAccessible = true }
        .set(null, SocketBuilder.forUrl(BackendServer.wsUrl()))
    val intent = intentOf(RuntimeEnvironment.getApplication(), TemplateAutomationActivity::class.java, "argOnboardingWorkspaceForCustomization" to "restaurant",
        "argReason" to "onboarding", "text" to "Restaurant", "argSelectedIndustry" to "Restaurant")
    val activity = Robolectric.buildActivity(TemplateAutomationActivity::class.java, intent).setup().get()
    val buttons = activity.findViewById<View>(R.id.llButtons)
    for (i in 0 until 50) { if (buttons.visibility == View.VISIBLE) break; settle(1) }
    return activity
}

/** The user names the restaurant on the first page, then goes on with Next to the last page and past it: the screen it starts. */
internal fun TemplateAutomationActivity.submitRestaurant(name: String): Intent? {
    val fields = (currentPlaceholdersFragment as Fragment).requireView().findViewById<ViewGroup>(R.id.llPlaceholders)
    (0 until fields.childCount).map { fields.getChildAt(it) }.filterIsInstance<EditText>()
        .first { it.hint == "Restaurant name" }.setText(name)
    val shadow = shadowOf(this)
    val next = findViewById<ProgressFab>(R.id.progressFab).fab
    for (i in 0 until 20) { if (selectedPosition == pages.size - 1) break; next.performClick(); settle(1) }
    next.performClick()
    for (i in 0 until 100) { if (shadow.peekNextStartedActivityForResult() != null) break; settle(1) }
    return shadow.nextStartedActivityForResult?.intent
}
