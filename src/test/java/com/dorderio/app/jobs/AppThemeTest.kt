/*
 * Checks the theme setting in both directions under Robolectric. A dark theme stored in the
 * default preferences should take effect when the application starts again. The setup's theme
 * dialog should write the user's pick back as that same stored value.
 */
package com.dorderio.app.jobs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.businesscards.R
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.isNightMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppThemeTest {
    @After fun tearDown() = TestBackend.stop()

    @Test
    fun storedThemeAppliesWhenTheAppStarts() {
        // Dark is stored as the settings' theme list stores it ("2"); when the app starts again its screens are dark.
        val app = RuntimeEnvironment.getApplication()
        getDefault().edit().putString(app.getString(R.string.prefsKeyTheme), "2").commit()
        startAppServices()
        // Runs the application's start again after the commit, so that it reads the theme just
        // stored, as a relaunch would.
        app.onCreate()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(settings.isNightMode)
    }

    @Test
    fun theSetupsThemeStepStoresTheThemePicked() {
        TestBackend.start()
        // The setup screen needs a signed-in account on the stub backend before it is built.
        TestBackend.signedInUser()
        // The setup's last step, as its formats step opens it: the user picks "Dark" and Done.
        val setup = Robolectric.buildActivity(AccountSetupActivity::class.java).setup().get()
        setup.showDialogScreen(DialogScreen.SETUP_APP_THEME)
        settle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Searches the dialog's view tree depth first for the first TextView whose text is exactly
        // "Dark", and returns null if there is none; the !! below then fails the test.
        fun find(v: View): View? = v.takeIf { it is TextView && it.text.toString() == "Dark" }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(dialog.window!!.decorView)!!.performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        // Reads the preference with the same key and expects the dark value that the first test
        // stores.
        assertEquals("2", getDefault().getString(setup.getString(R.string.prefsKeyTheme), null))
    }
}
