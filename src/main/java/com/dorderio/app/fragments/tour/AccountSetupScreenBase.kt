/*
 * Extends the setup contract for screens that exchange commands with their host activity over an
 * event bus and decides where the flow goes when a setup screen ends. Outgoing commands and
 * incoming submits are matched by the host activity's hash code, so only the paired host and
 * screen react. A "cmdSubmit" event reaches onSubmit only while the screen's view is active.
 * Completion runs through dropOut, which finishes the activity, opens a workspace or moves on to
 * the employees onboarding screen.
 */
package com.dorderio.app.fragments.tour

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.isDigitalCardFlowEnabled
import com.dorderio.app.utilities.openWorkspace
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.putPairs
import kotlinx.coroutines.launch

interface AccountSetupScreenBase : AccountSetupBase {
    fun setNextEnabled(enabled: Boolean) {
        setupActivity?.let {
            BusEvent(
                "cmdSetNextEnabled",
                value = enabled, id = it.hashCode()
            ).postDelayed()
        }
    }

    /**
     * The hash code check keeps a submit from another setup activity out. A null fragment counts
     * as active, since hasActiveView() is compared with != false.
     */
    fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdSubmit" -> {
                if (event.itemId == setupActivity?.hashCode() && (fragment?.hasActiveView() != false))
                    onSubmit()
            }
        }
    }

    fun onSubmit()

    fun dropOut(fromSubmit: Boolean) {
        val screenFragment = fragment as? ScreenFragment
        // Only the business card intro, logo creator and digital card screens drop out. On any
        // other screen the call does nothing.
        if (screenFragment != null &&
            screenFragment.screen in listOf(Screen.BUSINESS_CARD_INTRO, Screen.LOGO_CREATOR, Screen.DIGITAL_CARD)
        ) {
            setupActivity?.run {
                setResult(Activity.RESULT_OK)

                if (fragment?.arguments?.getBoolean("argDigitalCardFlow") != true && isBusinessFlow()) {
                    // With -1 as the default, a missing user type never matches PERSONAL.ordinal,
                    // which is at least 0.
                    if (fragment?.arguments?.getInt("argSelectedUserType", -1) == UserType.PERSONAL.ordinal) {
                        if (!isDigitalCardFlowEnabled()) {
                            openWorkspace(reason = "$reason onboarding")
                        }
                        finish()
                        return
                    }

                    val nextScreen = Screen.BUSINESS_ONBOARDING_EMPLOYEES.create()
                    nextScreen.putPairs(
                        "argEnterprise" to (fragment?.arguments?.getBoolean("argEnterprise") == true),
                        "argReason" to reason
                    )

                    // After a submit, the employees screen opens through the normal forward
                    // transition. Otherwise, in the activity's lifecycle scope, the business card
                    // intro is shown first and then replaced with the employees screen.
                    if (fromSubmit) {
                        openFragment(nextScreen)
                        return
                    }

                    lifecycleScope.launch {
                        setProgressVisibility(View.VISIBLE)
                        showScreen(Screen.BUSINESS_CARD_INTRO, true)
                        replaceFragment(
                            nextScreen,
                            R.id.container,
                            Transition.RIGHT,
                            true
                        )
                    }

                    return
                }

                finish()
            }
        }
    }

    /**
     * Completing setup reuses the drop-out path with fromSubmit false, so a business flow takes
     * the lifecycle-scope branch.
     */
    override fun onSetupComplete() = dropOut(false)

    val themeName: String
        get() = themeToDefaultUiValue(AppCompatDelegate.getDefaultNightMode())

    /** Shows or hides the host's submit button; the host listens for the command. */
    fun setSubmitVisible(visible: Boolean) {
        setupActivity?.let {
            BusEvent(
                "cmdSetSubmitVisible",
                value = visible, id = it.hashCode()
            ).postDelayed()
        }
    }

    /** Setup screens take bus commands while their view is active. */
    val isSubscribed: Boolean
        get() = fragment?.hasActiveView() != false

    /**
     * The setup activity is still there (not finishing); a null activity counts as active.
     */
    val isActivityActive: Boolean
        get() = setupActivity?.isFinishing != true
}
