package com.dorderio.app.jobs

import android.os.Looper
import android.view.View
import com.dorderio.app.activity.TemplateAutomationActivity
import com.dorderio.businesscards.R
import com.dorderio.core.util.intentOf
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

@RunWith(RobolectricTestRunner::class)
class TemplateAutomationTest {
    @After
    fun tearDown() = TestBackend.stop()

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

        // The page's settings button opens the settings screens in the automation's own container.
        activity.findViewById<View>(R.id.bSettings).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.supportFragmentManager.findFragmentById(R.id.container))
    }
}
