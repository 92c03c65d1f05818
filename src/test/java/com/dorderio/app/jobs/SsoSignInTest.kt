package com.dorderio.app.jobs

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.LandingActivity
import com.dorderio.app.fragments.SsoLogInFragment
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SsoSignInTest {
    @After fun tearDown() = TestBackend.stop()

    /** Lets the app's network calls (on the stand-in) and their main-thread answers finish. */
    private fun settle(until: () -> Boolean = { false }) {
        for (i in 0 until 60) { shadowOf(Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(100) }
    }

    @Test
    fun ssoButtonOpensTheWorkspaceLogInScreen() {
        TestBackend.start()
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        settle()
        // The SSO button asks for the work email in a dialog.
        landing.findViewById<View>(R.id.bSso).performClick()
        settle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun field(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }
        field(dialog.window!!.decorView)!!.setText("ana@acme.example.com")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { shadowOf(landing).peekNextStartedActivity() != null }

        // The workspace's log-in page (from the server) opens in the app's SSO screen.
        val next = shadowOf(landing).nextStartedActivity
        assertEquals(ContainerActivity::class.java.name, next?.component?.className)
        val url = next.getBundleExtra("item")?.getString("text").orEmpty()
        assertTrue(url, url.contains("login/sso/form?email=ana"))
        val screen = Robolectric.buildActivity(ContainerActivity::class.java, next).setup().get()
        settle()
        val sso = screen.supportFragmentManager.fragments.filterIsInstance<SsoLogInFragment>().single()
        // It loads that page, under the screen's title.
        assertEquals(url, shadowOf(sso.webView).lastLoadedUrl)
        assertEquals(landing.getString(R.string.log_in_via_sso), screen.title)
    }
}
