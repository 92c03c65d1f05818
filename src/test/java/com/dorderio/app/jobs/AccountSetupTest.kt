package com.dorderio.app.jobs

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.businesscards.R
import com.google.android.material.button.MaterialButtonToggleGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountSetupTest {
    @After fun tearDown() = TestBackend.stop()

    /** Lets the app's network calls (on the stand-in) and their main-thread answers finish. */
    private fun settle(until: () -> Boolean = { false }) {
        for (i in 0 until 60) { shadowOf(Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(100) }
    }

    @Test
    fun setupSavesTheUserTypeAndMovesOn() {
        TestBackend.start()
        TestBackend.signedInUser()
        // Started as MainActivity.startAccountSetup does.
        val app = RuntimeEnvironment.getApplication()
        val setup = Robolectric.buildActivity(AccountSetupActivity::class.java,
            Intent(app, AccountSetupActivity::class.java).putExtra("argSkipWelcome", false)).setup().get()
        settle()
        fun shown() = setup.supportFragmentManager.fragments.map { it.javaClass.simpleName }
        assertEquals(listOf("SetupScreenUserType"), shown())

        // Picking "personal" and going on saves the answer on the account and opens the projects step.
        setup.findViewById<MaterialButtonToggleGroup>(R.id.rgUserType).check(R.id.rbPersonal)
        setup.findViewById<TextView>(R.id.bNext).performClick()
        settle { "SetupScreenProjects" in shown() }
        assertTrue(shown().toString(), "SetupScreenProjects" in shown())
        val details = TestBackend.call("GET", "business/users/me").getJSONArray("details").toString()
        assertTrue(details, details.contains("dorderio_general_use"))

        // The projects step lists the kinds of projects; picking one enables Next, which saves it and ends the setup.
        setup.clickText("Family")
        settle { setup.findViewById<TextView>(R.id.bNext).isEnabled }
        setup.findViewById<TextView>(R.id.bNext).performClick()
        settle { setup.isFinishing }
        assertTrue(setup.isFinishing)
        val projects = TestBackend.call("GET", "business/users/me").getJSONArray("details").toString()
        assertTrue(projects, projects.contains("dorderio_specific_use") && projects.contains("family"))
    }
}
