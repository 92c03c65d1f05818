package com.dorderio.app.jobs

import com.dorderio.app.Screen
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.fragments.library.BrandKitFields
import com.dorderio.app.model.BrandKitField
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.fragment.ScreenFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrandKitTest {
    @After
    fun tearDown() = TestBackend.stop()

    /** Job 22: the brand kit's fields list the user's details from the server; using one needs the paid plan. */
    @Test
    fun brandKitFieldsListTheUsersDetailsAndAskAnUnpaidUserToUpgrade() {
        TestBackend.start()
        SignedInUser.signUp(firstName = "Dana")
        startAppServices()
        val app = RuntimeEnvironment.getApplication()
        // The brand kit's fields screen in the app's screen container
        val intent = Screen.BRAND_KIT_FIELDS.intent.setClass(app, ContainerActivity::class.java)
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()
        settle()
        val fields = activity.supportFragmentManager.findFragmentById(R.id.container) as BrandKitFields
        val position = fields.items.indexOf(BrandKitField.FIRST_NAME)
        assertTrue("listed: ${fields.items}", position >= 0)

        // Tapping the first name to use it in a design: the row's click handler (the list lays out no rows here, since
        // fragment_list's plain divider view takes the list's height)
        fields.onItemClick(fields.recyclerView, position)
        settle()
        assertEquals(activity.getString(R.string.upgrade_now_to_unlock_brand_kit), ShadowToast.getTextOfLatestToast())
        assertEquals(UpgradeActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    /** The brand kit setup's library step: "Colors" opens the brand kit's colours. */
    @Test
    fun brandKitLibraryStepOpensTheColors() {
        TestBackend.start()
        SignedInUser.signUp()
        val app = RuntimeEnvironment.getApplication()
        val intent = Screen.BRAND_KIT_LIBRARY.intent.setClass(app, ContainerActivity::class.java)
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()
        settle()
        activity.clickText(app.getString(R.string.colors))
        settle()
        assertEquals(Screen.BRAND_KIT_COLORS, (activity.supportFragmentManager.findFragmentById(R.id.container) as ScreenFragment).screen)
    }
}
