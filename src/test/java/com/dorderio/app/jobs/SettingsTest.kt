package com.dorderio.app.jobs

import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.Dorderio
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.userPreferences
import com.dorderio.app.widget.UnitFilterPicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.getDefault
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
import stubs.server.BackendServer

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    @After
    fun tearDown() = TestBackend.stop()

    @Test
    fun settingsAndTermsPageOpen() {
        // A signed-out user (guest) on Pro+ with a running subscription and a credit pack (the flag the
        // subscriptions fetch stores), with the server's config switching credits on (fetched as the app's start
        // fetches it), opens the settings from the drawer; the screen stays and lists the licences, credits and
        // sign-in rows.
        TestBackend.start()
        BackendServer.creditsEnabled(true)
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) }
        getDefault().edit().putBoolean("prefsKeyProPlus", true).putBoolean("prefsKeyCreditPlan", true).commit()
        userPreferences().edit().putString("prefsKeyPlanOwnerId", "1")
            .putLong("prefsKeySubscriptionExpiration", System.currentTimeMillis() + 86_400_000L).commit()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(settings.isFinishing)
        assertNotNull(settings.findPreference(R.string.key_licenses))
        assertNotNull(settings.findPreference(R.string.key_credits))

        // Tapping the version row copies the version.
        val version = settings.findPreference(R.string.key_version_code)!!
        version.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val clipboard = settings.getSystemService(ClipboardManager::class.java)!!
        assertEquals(version.title.toString(), clipboard.primaryClip?.getItemAt(0)?.text?.toString())

        // For a guest the sign-in row leads to the landing screen.
        settings.findPreference(R.string.key_log_in)!!.performClick()
        assertEquals(LandingActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)

        // The drawer's "terms" entry opens the web container with the terms address, which its web view loads.
        val terms = SupportContact.termsOfServiceUrl
        val intent = Intent(settings, WebContainerActivity::class.java).putExtra("text", terms)
        val web = Robolectric.buildActivity(WebContainerActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(terms, shadowOf(findWebView(web.window.decorView)!!).lastLoadedUrl)
    }

    @Test
    fun theVersionRowShowsTheApiVersionOfTheServer() {
        // Outside production the version row asks the server for its API version.
        TestBackend.start()
        try {
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            settle()
            val summary = settings.findPreference(R.string.key_version_code)!!.summary.toString()
            assertEquals(stubs.server.BackendServer.API_VERSION, org.json.JSONObject(summary.substringAfter("API version: ")).getString("version"))
        } finally {
            TestBackend.stop()
        }
    }

    @Test
    fun cancelSubscriptionOfAPlanBoughtInTheAppOpensTheStoresSubscriptions() {
        // A new user, with the config the app fetches at its start, buys the yearly plan on the upgrade screen; the
        // store completes the purchase and the server gives the plan.
        startAppServices()
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-settings-cancel@example.com")
        runBlocking { Dorderio.configRepository().fetchConfig(false) }
        assertTrue(TestPlayStore.buyYearlyPlan().isFinishing)
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()

        // From the launcher, the drawer's Settings, whose Cancel subscription row the user scrolls to and taps.
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        idle()
        val settings = main.openSettings()
        settings.tapRow(settings.getString(R.string.cancel_subscription))
        settle()

        // The store's subscriptions page opens.
        val opened = shadowOf(settings).nextStartedActivity
        assertEquals("https://play.google.com/store/account/subscriptions?package=${settings.packageName}", opened?.dataString)
    }

    @Test
    fun aPaperSizeUnitPickedInSettingsIsTakenAndNoProgressStaysUp() {
        // A user without a workspace, from the launcher, opens Settings from the drawer and taps the paper size unit row.
        startAppServices()
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-settings-unit@example.com")
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        idle()
        val settings = main.openSettings()
        settings.tapRow(settings.getString(R.string.s1_s2_in_brackets, settings.getString(R.string.paper_size), settings.getString(R.string.measurement_unit)))
        settle()

        // The user picks the other unit: it is taken, the picker closes and no progress is left on the screen.
        val picker = settings.allFragments().filterIsInstance<UnitFilterPicker>().single()
        val other = picker.items.first { it.unitFilter != Cache.unitFilter }.unitFilter
        picker.tapShownRow(picker.items.indexOfFirst { it.unitFilter == other })
        settle()
        assertEquals(other, Cache.unitFilter)
        assertEquals(listOf<Any?>(), settings.allFragments().filterIsInstance<UnitFilterPicker>())
        assertEquals(listOf<Any?>(), ShadowDialog.getShownDialogs().filter { it.isShowing })
    }

    @Test
    fun deactivatingTheProfileAsksTheServerToDeactivateTheAccount() {
        // A user without a workspace, from the launcher, opens Settings from the drawer and taps Deactivate profile.
        startAppServices()
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-settings-deactivate@example.com")
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        idle()
        val settings = main.openSettings()
        settings.tapRow(settings.getString(R.string.deactivate_profile))
        settle()

        // The user confirms with Deactivate: the server gets the account's deactivation request.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        val requests = BackendServer.requests()
        assertTrue(requests.toString(), requests.any { it == "DELETE business/users/me" || it == "DELETE business/user/deactivate" })
    }
}
