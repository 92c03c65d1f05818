/*
 * Runs a multi-step brand-kit setup wizard whose current step is worked out from the fragment
 * back-stack depth, not stored. The Next button finds the active screen fragment and, if it is
 * Deferrable, waits on it before showNextScreen pushes the following step. Creation and back-stack
 * changes call applyScreenState to restyle the buttons for the visible step. Finishing past the
 * last step or pressing Skip records setup in preferences and returns RESULT_OK, and skipWelcome
 * offsets every step index and is kept across recreation.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.fragments.tour.Deferrable
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.fetchScreenMap
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.isDarkTheme
import com.dorderio.core.base.putBoolean
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.bind
import com.dorderio.core.util.clearParentLeftRightStart
import com.dorderio.core.util.findScreenFragment
import com.dorderio.core.util.isActive
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.setBelow
import com.dorderio.core.util.setProgressBackgroundToAvoid
import java.util.concurrent.CancellationException

class SetupBrandKitActivity : ToolbarActivity() {

    override val contentLayoutId = R.layout.activity_setup_brand_kit
    val backgroundView: View by bind(R.id.vgBackground)
    val nextButton: TextView by bind(R.id.bNext)
    private val skipButton: TextView by bind(R.id.bSkip)

    private var skipWelcome = false

    companion object {
        const val EXTRA_SKIP_WELCOME = "skip_welcome"

        /**
         * Maps a step index to its screen; lookups outside 0..3 return null, which callers treat
         * as past the last step.
         */
        private val SCREENS_BY_STEP = mapOf(
            0 to Screen.BRAND_KIT_WELCOME,
            1 to Screen.BRAND_KIT_CATEGORY,
            2 to Screen.BRAND_KIT_DETAILS,
            3 to Screen.BRAND_KIT_LIBRARY
        )
    }

    /**
     * The next index is depth plus offset plus one. Without skip, at CATEGORY with depth 1, 1+1 =
     * 2 gives DETAILS. At LIBRARY with depth 3 the index is 4, which is null and not above size 4,
     * so setup completes. Only a deeper stack, such as depth 4 giving 5, pops back to the LIBRARY
     * entry instead.
     */
    fun showNextScreen() {
        // Step indexes are shifted by one when the welcome screen was skipped
        val nextScreen = SCREENS_BY_STEP[supportFragmentManager.backStackEntryCount + (if (skipWelcome) 2 else 1)]

        if (nextScreen != null) {
            applyScreenState(nextScreen)
            replaceScreen(nextScreen, R.id.container, Transition.RIGHT, true)
        } else if (supportFragmentManager.backStackEntryCount + (if (skipWelcome) 2 else 1) > SCREENS_BY_STEP.size) {
            try {
                // Flag 0 keeps the named entry itself, so LIBRARY ends up on top.
                supportFragmentManager.popBackStackImmediate(SCREENS_BY_STEP.values.last().name + "_0", 0)
            } catch (e: Throwable) {
                // Cancellation is rethrown so it keeps propagating; any other failure is only
                // logged.
                if (e is CancellationException) throw e
                logThrowable(6, e)
            }
        } else {
            completeSetup()
        }
    }

    private fun completeSetup() {
        usagePrefs.putBoolean("prefsKeyIsBrandKitSetup", true)
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onBackStackChanged() {
        super.onBackStackChanged()
        // This is one less than in showNextScreen because the visible screen is styled, not the
        // next one; for example, depth 0 without skip gives WELCOME.
        applyScreenState(SCREENS_BY_STEP[supportFragmentManager.backStackEntryCount + (if (skipWelcome) 1 else 0)])
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A true value from either saved state or the intent enables skipping, so the flag
        // survives recreation.
        skipWelcome = (savedInstanceState?.getBoolean(EXTRA_SKIP_WELCOME) ?: false) ||
                intent.getBooleanExtra(EXTRA_SKIP_WELCOME, false)

        // On recreation the fragment manager restores the stack itself, so the first screen is
        // placed only on a fresh start.
        if (savedInstanceState == null)
            replaceScreen(SCREENS_BY_STEP.getValue(if (skipWelcome) 1 else 0), R.id.container)

        applyScreenState(SCREENS_BY_STEP[supportFragmentManager.backStackEntryCount + (if (skipWelcome) 1 else 0)])

        if (isDarkTheme)
            backgroundView.setProgressBackgroundToAvoid(R.color.darkThemeBackground)

        nextButton.setOnClickListener {
            // The loaded screens are unused; the callback only delays advancing until
            // fetchScreenMap calls back.
            fetchScreenMap { screens ->
                supportFragmentManager.findScreenFragment({ it.isActive }).let {
                    // With no active screen fragment, the tap does nothing.
                    if (it != null) {
                        if (it is Deferrable)
                            it.whenReady { showNextScreen() }
                        else
                            showNextScreen()
                    }
                }
            }
        }
        skipButton.setOnClickListener { completeSetup() }
    }

    override fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdFontSelected" -> {
                // Only a true flag returns to the BRAND_KIT_TEXTS entry, which stays on top.
                if (event.flag == true) {
                    try {
                        supportFragmentManager.popBackStackImmediate(Screen.BRAND_KIT_TEXTS.name + "_0", 0)
                    } catch (e: Throwable) {
                        if (e is CancellationException) throw e
                        logThrowable(6, e)
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onCreate reads this back, so the step offset stays the same after recreation.
        outState.putBoolean(EXTRA_SKIP_WELCOME, skipWelcome)
    }

    fun applyScreenState(screen: Screen?) {
        (nextButton.layoutParams as RelativeLayout.LayoutParams).apply {
            // Both rules are cleared first so a placement from the previous step does not linger
            // alongside the new one.
            removeRule(RelativeLayout.ABOVE)
            removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

            when (screen) {
                Screen.BRAND_KIT_WELCOME -> {
                    skipButton.visibility = View.VISIBLE
                    setBelow(R.id.bSkip)
                }
                else -> {
                    skipButton.visibility = View.GONE
                    clearParentLeftRightStart()
                }
            }
        }
        nextButton.setText(when (screen) {
            Screen.BRAND_KIT_WELCOME -> R.string.set_up_brand_kit
            Screen.BRAND_KIT_CATEGORY,
            Screen.BRAND_KIT_DETAILS -> R.string.next
            Screen.BRAND_KIT_LIBRARY -> R.string.finish
            // Map lookups yield only the four step screens or null, so the throwing branch is
            // reached only when a caller passes another Screen.
            null -> R.string.finish_editing
            else -> throw IllegalArgumentException()
        })
    }
}
