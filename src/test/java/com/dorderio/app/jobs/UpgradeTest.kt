package com.dorderio.app.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.DialogScreen
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.app.fragments.ConvertFiles
import com.dorderio.app.model.BusEvent
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.widget.FilePicker
import com.dorderio.app.utilities.isUserSignedIn
import com.dorderio.app.utilities.refreshUserIf
import com.dorderio.app.utilities.showUpgrade
import com.dorderio.app.utilities.upgradeIntent
import com.dorderio.app.utilities.userPreferences
import com.dorderio.app.utilities.userToken
import com.dorderio.businesscards.R
import kotlinx.coroutines.runBlocking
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
import stubs.server.BackendServer
import java.io.File
import java.time.Duration

/** The Pro plans the test Play Store sells: the title and price (micros of USD) of each plan's SKU. */
val proPlans: (String) -> Pair<String, Long>? = { sku ->
    when {
        ".pro.weekly." in sku -> "Pro weekly" to 3_490_000L
        ".pro.monthly." in sku -> "Pro monthly" to 9_990_000L
        ".pro.yearly." in sku -> "Pro yearly" to 59_990_000L
        else -> null
    }
}

@RunWith(RobolectricTestRunner::class)
class UpgradeTest {
    @After fun tearDown() = TestBackend.stop()

    @Test
    fun upgradeShowsThePlansWithStorePrices() {
        // The store sells the Pro plans; the user has no subscription.
        TestPlayStore.install(proPlans)

        // A feature limited to Pro opens the upgrade screen with its reason.
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(UpgradeActivity::class.java, app.upgradeIntent("Upgrade")).setup().get()
        // Billing connects and loads the plans' store details on its own threads.
        repeat(30) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }

        // The screen stays open, unpaid, and shows the plans at the store's prices.
        val texts = mutableListOf<String>()
        fun collect(view: View) {
            if (view is TextView && view.visibility == View.VISIBLE) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(activity.window.decorView)
        assertFalse(activity.isFinishing)
        assertTrue(texts.toString(), texts.any { "59.99" in it })
        // "Continue to pricing" scrolls the plans onto the screen.
        activity.clickText("Continue to pricing")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val yearly = activity.findViewById<View>(R.id.bUpgradeAnnually)
        assertTrue(yearly.height > 0 && yearly.getGlobalVisibleRect(Rect()))

        // The referral sheet it opens for an unlock (its request id this screen) reports the app shared: the screen closes.
        BusEvent("cmdNotifySharedLove", activity.hashCode()).send()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theTrialPromptsButtonSaysWhatItDoesAndShowsThePlansPrice() {
        // The server's config offers a 3-day trial of the yearly plan (a test's own config), fetched as the app's start
        // fetches it; the store sells the Pro plans.
        TestBackend.start()
        BackendServer.yearlyTrial(3)
        SignedInUser.signUp()
        runBlocking { Dorderio.configRepository().fetchConfig(false) }
        TestPlayStore.install(proPlans)

        // Settings' Upgrade opens the trial prompt.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settle()
        settings.findPreference(R.string.key_upgrade)!!.performClick()
        val prompt = Robolectric.buildActivity(UpgradeActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        settle()
        assertTrue(prompt.isTrialPrompt())

        // Its button says what it does, and the yearly plan's store price shows.
        val texts = prompt.visibleTexts()
        assertTrue(texts.toString(), prompt.getString(R.string.upgrade_now) in texts && texts.any { "59.99" in it })
        assertEquals(prompt.getString(R.string.upgrade_now), prompt.findViewById<TextView>(R.id.bUpgrade).text.toString())
    }

    @Test
    fun aDownloadThatNeedsProOffersToUnlockItInTheOtherApp() {
        TestBackend.start()
        SignedInUser.signUp()
        // The config the app fetches at its start offers no trial, so the screen shows the plans, not the trial prompt.
        runBlocking { Dorderio.configRepository().fetchConfig(false) }
        // An export in a format that needs Pro opens the upgrade screen as Download does, naming the export to unlock.
        val caller = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        caller.showUpgrade("Download PNG", unlockId = "42", featureTitle = "PNG")
        val activity = Robolectric.buildActivity(UpgradeActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()

        // Besides the plans, the screen offers the free unlock through the other app.
        assertTrue(activity.findViewById<View>(R.id.llUnlock).isShown)
        assertEquals("PNG - Free", activity.findViewById<TextView>(R.id.tvUnlockTitle).text.toString())
        assertTrue(activity.findViewById<View>(R.id.bDownload).isShown)
    }

    @Test
    fun thePlanBoughtMakesTheUserPaidAlsoAfterANewStart() {
        val app = RuntimeEnvironment.getApplication()
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-upgrade-bought@example.com")
        // The config the app fetches at its start.
        runBlocking { Dorderio.configRepository().fetchConfig(false) }

        // The user buys the yearly plan on the upgrade screen; the store completes the purchase.
        val upgrade = TestPlayStore.buyYearlyPlan()
        assertTrue(upgrade.isFinishing)

        // Convert files' Compress, a paid tool, asks where the PDF comes from, with no upgrade and no e-mail validation.
        fun compressAsksForThePdf(): Pair<MainActivity, FilePicker> {
            val main = Robolectric.buildActivity(MainActivity::class.java, DrawerItem.CONVERT.intent().setClass(app, MainActivity::class.java)).setup().get()
            idle()
            // (the screens started so far: the upgrade's brand kit setup)
            generateSequence { shadowOf(app).nextStartedActivity }.toList()
            (main.supportFragmentManager.findFragmentById(R.id.container) as ConvertFiles).tapTool(PdfConvertService.Action.SHRINK_PDF)
            idle()
            val fragments = main.supportFragmentManager.fragments
            assertEquals("upgrade", null, shadowOf(main).nextStartedActivity?.component?.className)
            assertFalse("e-mail validation", fragments.any { it.tag == DialogScreen.SETUP_EMAIL_VALIDATION.name })
            return main to fragments.filterIsInstance<FilePicker>().single()
        }
        compressAsksForThePdf()

        // A new start reloads the account from the server (its start's user fetch): the user stays paid, and Compress
        // runs on the PDF picked on the device.
        val fetched = userPreferences().getLong("prefsKeyUserFetchStarted", 0)
        startAppServices()
        app.onCreate()
        for (i in 0 until 50) { settle(1); if (userPreferences().getLong("prefsKeyUserFetchStarted", 0) > fetched) break }
        settle()
        val (main, picker) = compressAsksForThePdf()
        picker.choose("Device")
        idle()
        val request = shadowOf(main).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val pdf = File(app.cacheDir, "minutes.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") }
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        idle()
        val service = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(PdfConvertService::class.java.name, service.component!!.className)
        assertEquals(PdfConvertService.Action.SHRINK_PDF.ordinal to Uri.fromFile(pdf), service.getIntExtra("index", -1) to service.data)
    }

    /** A validated purchase reloads the account; a purchase that is applied by then keeps the buyer signed in. */
    @Test
    fun anAppliedPurchaseKeepsTheBuyerSignedIn() {
        TestBackend.start()
        SignedInUser.signUp()
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // The test's purchase: not applied when the reload starts, applied once the details are back.
        var checks = 0
        var applied = false
        activity.refreshUserIf({ checks++ > 0 }) { applied = true }
        for (i in 0 until 60) { shadowOf(Looper.getMainLooper()).idle(); if (applied) break; Thread.sleep(100) }
        assertTrue(applied)
        assertTrue(isUserSignedIn && userToken.isNotEmpty())
    }
}
