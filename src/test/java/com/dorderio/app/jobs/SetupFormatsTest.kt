package com.dorderio.app.jobs

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorderio.app.DialogScreen
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.fragments.tour.FormatSetupPage
import com.dorderio.app.fragments.tour.SetupFormats
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.utilities.submitUserDetails
import com.dorderio.businesscards.R
import com.google.android.material.button.MaterialButtonToggleGroup
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Account setup, formats step: the user picks the formats to work with from the ones the server offers. */
@RunWith(RobolectricTestRunner::class)
class SetupFormatsTest {
    @After fun tearDown() = TestBackend.stop()

    /** Lets the app's network calls (on the stand-in) and their main-thread answers (some delayed) finish. */
    private fun settle(until: () -> Boolean = { false }) {
        for (i in 0 until 60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); if (until()) return; Thread.sleep(100) }
    }

    @Test
    fun pickingAFormatEnablesOnlyThatFormat() {
        TestBackend.start()
        TestBackend.signedInUser()
        val app = RuntimeEnvironment.getApplication()
        // Online (the step asks the server for the formats only then); the stand-in also plays the static host (creation config).
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        TestBackend.serveStaticHost()

        // Started as MainActivity.startAccountSetup does; the user type step saves "personal".
        val setup = Robolectric.buildActivity(AccountSetupActivity::class.java,
            Intent(app, AccountSetupActivity::class.java).putExtra("argSkipWelcome", false)).setup().get()
        settle()
        setup.findViewById<MaterialButtonToggleGroup>(R.id.rgUserType).check(R.id.rbPersonal)
        setup.findViewById<TextView>(R.id.bNext).performClick()
        settle { setup.supportFragmentManager.fragments.any { it.javaClass.simpleName == "SetupScreenProjects" } }

        // As SetupProjects does: the projects are saved, then the formats step opens.
        var saved = false
        setup.submitUserDetails("dorderio_specific_use" to "social_media") { saved = true }
        settle { saved }
        setup.showDialogScreen(DialogScreen.SETUP_FORMATS)
        fun dialog() = setup.supportFragmentManager.fragments.filterIsInstance<SetupFormats>().singleOrNull()
        fun circles(): List<View> = dialog()?.childFragmentManager?.fragments.orEmpty().filterIsInstance<FormatSetupPage>()
            .mapNotNull { it.view?.findViewById<ViewGroup>(R.id.container) }
            .flatMap { c -> (0 until c.childCount).map { c.getChildAt(it) } }
        fun name(circle: View) = circle.findViewById<TextView>(R.id.tvName).text.toString().replace('\n', ' ')
        settle { circles().isNotEmpty() }

        // The page lists the server's formats by name.
        assertEquals(listOf("Business Card", "Flyer", "Instagram Post", "Poster"), circles().map(::name).sorted())

        // Picking "Flyer" and Done enables that format only, and the step closes.
        circles().first { name(it) == "Flyer" }.performClick()
        dialog()!!.requireView().findViewById<View>(R.id.bDone).performClick()
        settle { dialog() == null }
        assertNull(dialog())
        val formats = Dorderio.formatsRepository.formats()
        assertTrue(formats.first { it.getStringId() == "flyer" }.isSectionEnabled)
        assertFalse(formats.first { it.getStringId() == "business_card" }.isSectionEnabled)

        // The sections follow: Business Cards, whose one format was not picked, is off; and a section turned off stays
        // off though its format is on.
        fun section(format: String) = Dorderio.formatsRepository.getFormatSections()
            .first { it !is LayoutFormat && it.getFormats().any { f -> f.getStringId() == format } }
        assertFalse(section("business_card").isSectionEnabled)
        section("flyer").isSectionEnabled = false
        assertFalse(section("flyer").isSectionEnabled)
    }
}
