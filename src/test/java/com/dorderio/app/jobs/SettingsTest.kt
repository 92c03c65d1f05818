package com.dorderio.app.jobs

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.app.utilities.SupportContact
import com.dorderio.businesscards.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun settingsAndTermsPageOpen() {
        // A signed-out user (guest) opens the settings from the drawer; the screen stays and lists
        // the licences and sign-in rows.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(settings.isFinishing)
        assertNotNull(settings.findPreference(R.string.key_licenses))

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
}
