package com.dorderio.app.jobs

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.HelpCenterActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.app.fragments.HelpCenter
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.appLanguageCode
import com.dorderio.app.widget.LanguagePicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.prefs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 36: the drawer's help center and feedback entries, and the settings' language picker. */
@RunWith(RobolectricTestRunner::class)
class HelpFeedbackTest {
    @Before
    fun setUp() {
        startAppServices()
        TestBackend.start()
    }

    @After
    fun tearDown() = TestBackend.stop()

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun helpCenterOpensItsPageAndSendFeedbackMailsSupport() {
        SignedInUser.signUp(email = "jobs-t36@example.com")
        val intent = DrawerItem.HOME.intent().setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()

        // The drawer's "help" entry opens the help center screen, which shows the help center's address in its web view.
        main.navigationView.menu.performIdentifierAction(DrawerItem.HELP_CENTER.itemId, 0)
        idle()
        val help = shadowOf(main).nextStartedActivity
        assertEquals(HelpCenterActivity::class.java.name, help.component?.className)
        val hc = Robolectric.buildActivity(HelpCenterActivity::class.java, help).setup().get()
        idle()
        assertTrue(hc.supportFragmentManager.findFragmentById(R.id.container) is HelpCenter)
        assertEquals(SupportContact.helpCenterUrl(), shadowOf(findWebView(hc.window.decorView)!!).lastLoadedUrl)

        // "Request feature" sends the feedback as an e-mail to support, titled "Send feedback", with the app's details.
        main.navigationView.menu.performIdentifierAction(DrawerItem.REQUEST_FEATURE.itemId, 0)
        idle()
        val mail = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(SupportContact.email, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals(main.getString(R.string.send_feedback), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("6.1.5", JSONObject(mail.getStringExtra(Intent.EXTRA_TEXT)!!).getString("app_version"))

        // "Report an issue" asks first; its Contact us sends the report as an e-mail with the app's version too.
        main.navigationView.menu.performIdentifierAction(DrawerItem.REPORT_ISSUE.itemId, 0)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val report = shadowOf(main).nextStartedActivity
        assertEquals(SupportContact.email, report.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("6.1.5", JSONObject(report.getStringExtra(Intent.EXTRA_TEXT)!!).getString("app_version"))
    }

    @Test
    fun theLanguagePickerListsLanguagesAndSetsTheAppLanguage() {
        // A guest, with the config the app's start loads, opens the language row of the settings: the picker lists the
        // languages by their own names.
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idle()
        settings.findPreference(R.string.key_change_language)!!.performClick()
        idle()
        val picker = settings.allFragments().filterIsInstance<LanguagePicker>().single()
        val rv = picker.requireView().findViewById<RecyclerView>(R.id.rv)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 3000)
        val names = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() }
        assertTrue(names.toString(), names.containsAll(listOf("English", "Deutsch", "Español")))

        // Tapping "Deutsch" stores German as the app language (and as the guest's language for signing in).
        rv.getChildAt(names.indexOf("Deutsch")).performClick()
        idle()
        assertEquals("de", appLanguageCode())
        assertEquals("de", prefs().getString("prefsKeyPreSignInLanguageCode", null))
    }
}
