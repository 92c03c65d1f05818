package com.dorderio.app.jobs

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.SsoLogInFragment
import com.dorderio.app.utilities.isUserSignedIn
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SsoSignInTest {
    @After fun tearDown() = TestBackend.stop()

    /** Lets the app's network calls (on the stand-in) and their main-thread answers finish. */
    private fun settle(until: () -> Boolean = { false }) {
        for (i in 0 until 60) { shadowOf(Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(100) }
    }

    @Test
    fun ssoThroughTheWorkspacesLogInPageSignsTheUserIn() {
        TestBackend.start()
        // Test setup: the user's work account on the stand-in, made on the web with two workspaces: Lopez Studio and
        // Acme, the one her work address belongs to.
        TestBackend.account("ana@acme.example.com", "secret-pass-1", "Ana Lopez")
        for (name in listOf("Lopez Studio", "Acme")) TestBackend.call("POST", "brand/companies", JSONObject().put("name", name))
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)) // the panel slides in
        settle()
        // The SSO button asks for the work email in a dialog.
        landing.tapInReach(R.id.bSso)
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

        // The page's WebView loads nothing here, so the test goes as the browser would: it posts the page's form with
        // the work account's password; the answer sends it on to the site with the session in cookies, which the
        // WebView keeps; the screen's URL check lets the address load and the client hears it loaded.
        val form = URL(url).openConnection() as HttpURLConnection
        form.instanceFollowRedirects = false
        form.requestMethod = "POST"
        form.doOutput = true
        form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        form.outputStream.use { it.write("email=ana%40acme.example.com&password=secret-pass-1".toByteArray()) }
        val redirect = URL(URL(url), form.getHeaderField("Location")).toString()
        form.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten().forEach { CookieManager.getInstance().setCookie(redirect, it) }
        assertFalse(sso.shouldOverrideUrl(redirect))
        shadowOf(sso.webView).webViewClient.onPageFinished(sso.webView, redirect)

        // The app signs the user in and opens its main screen.
        settle { shadowOf(landing).peekNextStartedActivity() != null }
        val toMain = shadowOf(landing).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toMain?.component?.className)
        assertTrue(isUserSignedIn)
        // The drawer's header names the signed-in user, whose details the sign-in stored with the user, and the workspace
        // of her work address, which the workspace's log-in page signed her in to
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) } // the start-up provider's part
        val main = Robolectric.buildActivity(MainActivity::class.java, toMain).setup().get()
        settle()
        assertEquals("Ana Lopez", main.drawerHeader().findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals("Acme", main.drawerHeader().findViewById<TextView>(R.id.bCompany).text.toString())
    }
}
