/*
 * Shows the last page of the setup tour, where the user picks a light, dark or system-following
 * theme, then saves it to the user's details and applies it. onCreateView reads the stored theme
 * preference, checks the matching radio button and keeps the value in selectedTheme. submit later
 * compares the chosen mode with that value to decide whether anything must be applied. Done gets
 * its real handler in onDialogCreated, after the dialog exists. A changed theme either restarts
 * the toolbar activity or relaunches the landing screen on a computed page.
 */
package com.dorderio.app.fragments.tour

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.LandingActivity
import com.dorderio.app.model.AvailableAction
import com.dorderio.app.model.Incentive
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.hasHomeTab
import com.dorderio.app.utilities.hasSecondTab
import com.dorderio.app.utilities.hidesSecondTab
import com.dorderio.app.utilities.isCreateFirstLanding
import com.dorderio.app.utilities.isDynamicSetup
import com.dorderio.app.utilities.isSecondTabUnlocked
import com.dorderio.app.utilities.locksSecondTab
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.app.utilities.userName
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.appPrefs
import com.dorderio.core.base.formatString
import com.dorderio.core.base.getStringByRes
import com.dorderio.core.base.putString
import com.dorderio.core.base.putStringByRes
import com.dorderio.core.util.clearTop
import com.dorderio.core.util.fragmentLazyView
import com.dorderio.core.util.newTask
import com.dorderio.core.util.toolbarActivity

class SetupAppTheme : TourDialog() {

    override val screen = DialogScreen.SETUP_APP_THEME

    /**
     * Theme mode read from preferences when the view is created; submit compares the new choice
     * against it, so an unchanged theme only dismisses.
     */
    var selectedTheme = 0

    //region View lookup
    val themeRadioGroup by fragmentLazyView<RadioGroup>(R.id.rgTheme)

    private val titleView by fragmentLazyView<TextView>(R.id.tvTitle)
    //endregion

    //region Data binding
    override fun onCreateView(savedInstanceState: Bundle?) {
        setupIndicators()
        titleView.text = formatString(R.string.thanks_s1_to_finish_setting_up_lets_make_s2_easy_on_your_eyes, userName(), SupportContact.appName())
        // The default "-1" equals AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, so with no stored
        // preference the System button is checked and submit sees no change if System is kept.
        selectedTheme = appPrefs().getStringByRes(R.string.prefsKeyTheme, "-1").toInt()
        themeRadioGroup.check(
            when (selectedTheme) {
                AppCompatDelegate.MODE_NIGHT_NO -> R.id.rbThemeLight
                AppCompatDelegate.MODE_NIGHT_YES -> R.id.rbThemeDark
                else -> R.id.rbThemeSystem
            }
        )
    }

    /**
     * In the dynamic flow the pages are the configured setup dialogs plus this one, so this page's
     * zero-based index is the dialog count; for example, 3 dialogs give index 3 of 4 pages,
     * matching the fixed flow.
     */
    override val selectedIndex get() = if (isDynamicSetup()) SupportContact.setupDialogs().size else 3

    override val pageCount get() = if (isDynamicSetup()) 1 + SupportContact.setupDialogs().size else 4

    override fun buildDialog(db: AlertDialog.Builder) {
        super.buildDialog(db)
        // The click is handled by the listener set in onDialogCreated
        db.setPositiveButton(R.string.done) { _, _ -> }

        db.setNegativeButton(R.string.back, ::onBackClicked)
    }

    override fun onDialogCreated(d: AlertDialog) {
        resetState()
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { submit() }
    }

    /**
     * Back goes to the last configured dialog in the dynamic flow, or to the formats step in the
     * fixed one.
     */
    private fun onBackClicked(di: DialogInterface, which: Int) {
        showDialog(if (isDynamicSetup())
            SupportContact.setupDialogs().last()
        else DialogScreen.SETUP_FORMATS)
    }

    private fun submit() {
        val nightMode = when (themeRadioGroup.checkedRadioButtonId) {
            R.id.rbThemeLight -> AppCompatDelegate.MODE_NIGHT_NO
            R.id.rbThemeDark -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }

        var defaultUi = themeToDefaultUiValue(nightMode)

        // A visible progress view means a save is already running, so repeated taps are ignored
        // instead of sending the update twice.
        if (mainProgress?.visibility != View.VISIBLE) {
            hideContent(View.VISIBLE)
            // With no attached activity nothing is saved. The onError callback hides the progress
            // again so the user can retry.
            activity?.applicationContext?.let { context ->
                context.updateUserDetails(
                    "default_ui" to defaultUi,
                    onError = { _ ->
                        hideContent(View.GONE)
                        true
                    }
                ) {
                    Analytics.track(
                        "App theme",
                        mapOf("night_mode" to "$nightMode")
                    )

                    Analytics.track(
                        "default_ui",
                        mapOf("value" to defaultUi)
                    )

                    AvailableAction.complete(Incentive.SETUP_FINISH)

                    // Preferences, night mode and restarts are touched only when the choice
                    // differs from the mode loaded at open; otherwise the dialog simply closes.
                    if (nightMode != selectedTheme) {
                        appPrefs().putStringByRes(R.string.prefsKeyTheme, "$nightMode")
                        // This is written before the night mode switch, because the code that
                        // follows may restart or replace the activity.
                        userPrefs().putString("prefsKeySetupDialogOnStart", DialogScreen.SETUP_TEMPLATES_UNLOCKED.name)
                        AppCompatDelegate.setDefaultNightMode(nightMode)

                        // API 21 and follow-system take a full activity restart; other changes
                        // relaunch the landing screen in the dynamic flow or just dismiss.
                        if (Build.VERSION.SDK_INT == 21 || nightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
                            toolbarActivity?.restart()
                        } else {
                            if (isDynamicSetup()) {
                                val intent = DrawerItem.CREATE.intent()
                                    .setClass(context, LandingActivity::class.java)
                                // The context here is the application context, so the new-task
                                // flag is required for startActivity; clear-top drops the
                                // activities already above the landing screen.
                                intent.clearTop()
                                intent.newTask()
                                // first_page is the sum of two 0/1 terms, so it ranges from 0 to
                                // 2. For example, create-first landing without a home tab adds 0,
                                // and a hidden or absent second tab that is unlocked,
                                // unlocked-by-default or create-first adds 0, giving 0. A home tab
                                // plus a visible second tab gives 2.
                                context.startActivity(
                                    intent.putExtra(
                                        "first_page", when {
                                            (isCreateFirstLanding() && !hasHomeTab()) -> 0
                                            else -> 1
                                        } + when {
                                            (hidesSecondTab() || !hasSecondTab()) && (isSecondTabUnlocked() || !locksSecondTab() || isCreateFirstLanding()) -> 0
                                            else -> 1
                                        }
                                    )
                                )
                            } else dismiss()
                        }
                    } else dismiss()
                }
            }
        }
    }

    override val layoutRes get() = R.layout.dialog_setup_app_theme
    //endregion
}
