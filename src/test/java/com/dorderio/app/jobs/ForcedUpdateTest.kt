package com.dorderio.app.jobs

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.BuildConfig
import com.dorderio.app.ForceUpdateActivity
import com.dorderio.app.LandingActivity
import com.dorderio.app.PleaseUpdateActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.businesscards.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.BackendServer

@RunWith(RobolectricTestRunner::class)
class ForcedUpdateTest {
    @After fun tearDown() = TestBackend.stop()

    @Test
    fun anOutdatedBuildOpensTheForcedUpdateOverTheLandingScreen() {
        TestBackend.start()
        // The config names a minimum version above this build's: the app's start opens the forced update screen.
        BackendServer.appVersions(BuildConfig.VERSION_CODE + 1, 0)
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        settle()
        assertEquals(ForceUpdateActivity::class.java.name, shadowOf(landing).nextStartedActivity?.component?.className)
    }

    @Test
    fun anOutdatedBuildOpensTheForcedUpdateForASignedInUser() {
        TestBackend.start()
        startAppServices()
        SignedInUser.signUp()
        BackendServer.appVersions(BuildConfig.VERSION_CODE + 1, 0)
        // The landing screen lets the signed-in user pass on to the main screen; the forced update opens over it.
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        settle()
        val started = generateSequence { shadowOf(main).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.toString(), ForceUpdateActivity::class.java.name in started)
    }

    @Test
    fun aCurrentBuildStartsAsUsualAndIsAskedToUpdateToTheRecommendedVersion() {
        TestBackend.start()
        // This build is the minimum: no forced update; a newer recommended version is offered by the softer screen.
        BackendServer.appVersions(BuildConfig.VERSION_CODE, BuildConfig.VERSION_CODE + 1)
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        settle()
        assertEquals(listOf(PleaseUpdateActivity::class.java.name), generateSequence { shadowOf(landing).nextStartedActivity }.map { it.component?.className }.toList())
    }

    @Test
    fun updateScreensSendTheUserToTheStoreListing() {
        // The forced update screen explains itself and its button opens this app's store page.
        val force = Robolectric.buildActivity(ForceUpdateActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(force.findViewById<TextView>(R.id.tvDescription).text.toString(),
            force.findViewById<TextView>(R.id.tvDescription).text.startsWith("This version of "))
        force.clickText("Update now")
        val store = shadowOf(force).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${force.packageName}", store.dataString)

        // The softer "please update" screen asks first; "update now" opens the store and closes the screen.
        val please = Robolectric.buildActivity(PleaseUpdateActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        when (dialog) {
            is AlertDialog -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            is android.app.AlertDialog -> dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("market://details?id=${please.packageName}", shadowOf(please).nextStartedActivity.dataString)
        assertTrue(please.isFinishing)
    }
}
