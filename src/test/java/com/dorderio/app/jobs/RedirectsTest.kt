package com.dorderio.app.jobs

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.dorderio.app.AppConfig
import com.dorderio.app.DrawerItem
import com.dorderio.app.OAuth2RedirectActivity
import com.dorderio.app.RedirectActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.businesscards.R
import com.dorderio.core.base.DrawerItemType
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class RedirectsTest {
    @Test
    fun linksAndRedirectsReachTheirScreens() {
        val app = RuntimeEnvironment.getApplication()

        // A notification or shortcut for the upgrade target: the redirect opens the upgrade screen and closes.
        val shortcut = Robolectric.buildActivity(RedirectActivity::class.java, RedirectTarget.UPGRADE.intent(app, "Offer")).setup().get()
        val upgrade = shadowOf(shortcut).nextStartedActivity
        assertEquals(UpgradeActivity::class.java.name, upgrade.component?.className)
        assertEquals("Offer", upgrade.getStringExtra("argReason"))
        assertTrue(shortcut.isFinishing)

        // A tab target opens the main screen on that tab's section; a conversion notification on the converter, with
        // the file and the conversion to start.
        val tab = shadowOf(Robolectric.buildActivity(RedirectActivity::class.java, RedirectTarget.TAB.intent(app, "PDFS")).setup().get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, tab.component?.className)
        assertEquals(DrawerItem.PDFS.ordinal, tab.getIntExtra(DrawerItemType.EXTRA_KEY, -1))
        val convertIntent = RedirectTarget.CONVERT.intent(app, "https://files.example.com/a.pdf").putExtra("argAction", "SHRINK_PDF")
        val convert = shadowOf(Robolectric.buildActivity(RedirectActivity::class.java, convertIntent).setup().get()).nextStartedActivity
        assertEquals(DrawerItem.CONVERT.ordinal, convert.getIntExtra(DrawerItemType.EXTRA_KEY, -1))
        assertEquals("https://files.example.com/a.pdf", convert.getStringExtra("item"))
        assertEquals("SHRINK_PDF", convert.getStringExtra("argAction"))

        // An unlock link opened while signed out leads to the upgrade screen, marked as unlocked by link.
        val link = Uri.parse("${app.getString(R.string.app_scheme)}://unlock?unlock=br")
        val unlock = startedFromOutside(Intent(Intent.ACTION_VIEW, link)).setup().get()
        assertTrue(unlock is RedirectActivity)
        shadowOf(Looper.getMainLooper()).idle()
        val unlocked = shadowOf(unlock).nextStartedActivity
        assertEquals(UpgradeActivity::class.java.name, unlocked.component?.className)
        assertTrue(unlocked.getBooleanExtra("UNLOCKED_VIA_FLUER", false))

        // An OAuth2 redirect whose state was issued by another of the maker's apps is passed on to that app.
        val redirect = Uri.parse("${app.getString(R.string.app_scheme)}://pdk?code=c0de&state=com.other.app:1234")
        val oauth = startedFromOutside(Intent(Intent.ACTION_VIEW, redirect)).setup().get()
        assertTrue(oauth is OAuth2RedirectActivity)
        val forwarded = shadowOf(oauth).nextStartedActivity
        assertEquals("com.other.app", forwarded.`package`)
        assertEquals(redirect, forwarded.data)
    }

    @Test
    fun aPinterestAuthorizationIsExchangedForTheAccount() {
        TestBackend.start()
        try {
            SignedInUser.signUp(email = "jobs-oauth@example.com", firstName = "Dana")
            // The device has the store app, so the session start's purchase check finds the user unpaid.
            TestPlayStore.install { null }
            val app = RuntimeEnvironment.getApplication()

            // The scheduler's sign-in asks for Pinterest's authorization page as Authenticator.authenticate does; the
            // browser (here the test) is sent on with a code and the app's state.
            val page = URL(App.PINTEREST.getAuthorizeUrl("${AppConfig.baseUrl}schedulepost/pinterest")).openConnection() as HttpURLConnection
            page.instanceFollowRedirects = false
            assertEquals(302, page.responseCode)
            val query = Uri.parse(page.getHeaderField("Location")).encodedQuery

            // The redirect reaches the app, which hands the code to the server: the exchange is answered (no error,
            // the screen closes) and the user's Pinterest account is connected for the scheduler.
            val oauth = startedFromOutside(Intent(Intent.ACTION_VIEW, Uri.parse("${app.getString(R.string.app_scheme)}://pdk?$query"))).setup().get()
            settle()
            assertNull(ShadowToast.getTextOfLatestToast())
            assertTrue(oauth.isFinishing)
            val accounts = JSONArray(SignedInUser.call("GET", "schedulepost/fetchsocialdata/"))
            assertEquals("PINTEREST", accounts.getJSONObject(0).getString("network"))
            assertEquals("Dana", accounts.getJSONObject(0).getString("name"))
        } finally {
            TestBackend.stop()
        }
    }
}
