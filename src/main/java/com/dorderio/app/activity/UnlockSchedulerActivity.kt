/*
 * Shows an upsell screen for scheduling posts. When the views are created, it sets the badge,
 * description and button text from the mode, app availability and trial length, then wires up the
 * upgrade and skip buttons. Clicks go through companion functions. Upgrade starts a business or
 * regular upgrade request, and skip finishes the activity. An activity result with request code
 * 1122 is passed to this activity's caller and the screen closes.
 */
package com.dorderio.app.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.freeTrialDays
import com.dorderio.app.utilities.isBusinessMode
import com.dorderio.app.utilities.requestBusinessUpgrade
import com.dorderio.app.utilities.requestUpgrade
import com.dorderio.app.utilities.test.myPosts
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.util.setTextResource

class UnlockSchedulerActivity : ToolbarActivity() {
    /**
     * NONE adds no locking, so these must be read on one thread only. The first read runs
     * findViewById, and later reads reuse the view it found.
     */
    private val offerBadge: Lazy<View> = lazy(LazyThreadSafetyMode.NONE, OfferBadgeLookup(this, R.id.tvOfferBadge))
    private val description: Lazy<View> = lazy(LazyThreadSafetyMode.NONE, DescriptionLookup(this, R.id.tvDescription))
    private val upgradeButton: Lazy<View> = lazy(LazyThreadSafetyMode.NONE, UpgradeButtonLookup(this, R.id.bUpgrade))

    override val layoutResId: Int
        get() = R.layout.activity_unlock_scheduler

    /**
     * Each getter casts the view it finds. The cast throws if the view with that id is not a
     * TextView.
     */
    fun getUpgradeButton(): TextView = upgradeButton.value as TextView

    private fun getDescription(): TextView = description.value as TextView

    fun getOfferBadge(): TextView = offerBadge.value as TextView

    /** Skipping the offer just leaves this screen. */
    fun closeScreen() = finish()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.schedule_post)
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        myPosts.button.startAFreeTrial.set(getUpgradeButton())

        // In business mode the badge shows the business string instead of the layout's text.
        if (isBusinessMode())
            setTextResource(getOfferBadge(), R.string.business)

        setTextResource(getDescription(),
                when {
                    // Order matters. Pinterest plus LinkedIn is checked first. LinkedIn alone gets
                    // the second string. Every other case, including Pinterest alone, falls to the
                    // Facebook and Instagram text.
                    App.PINTEREST.isAvailable() && App.LINKEDIN.isAvailable() -> R.string.schedule_your_designs_to_appear_on_facebook_pinterest_etc
                    App.LINKEDIN.isAvailable() -> R.string.schedule_your_designs_to_appear_on_facebook_etc
                    else -> R.string.schedule_your_designs_to_appear_on_facebook_instagram
                }
        )

        // With zero trial days, the button reads "upgrade now" instead of its layout text.
        if (freeTrialDays() == 0)
            setTextResource(getUpgradeButton(), R.string.upgrade_now)

        // onUpgradeClick checks the mode when the button is clicked, not when the screen is set
        // up.
        getUpgradeButton().setOnClickListener { onUpgradeClick(this, it) }

        (findViewById(R.id.bSkip) as? View)?.let { vSkip ->
            val padding = (vSkip.layoutParams as ViewGroup.MarginLayoutParams).run {
                // Snapshot of the layout margins, taken once before any insets arrive. Every inset
                // pass adds to these originals, so the margins do not keep growing.
                object {
                    val top = topMargin
                    val left = leftMargin
                    val right = rightMargin
                }
            }
            // Keep the layout margins and add the system window insets on top of them
            vSkip.setOnApplyWindowInsets {
                (layoutParams as ViewGroup.MarginLayoutParams).apply {
                    // Example: a 16 px layout top margin plus a 24 px inset gives 40 on every
                    // pass. The bottom margin is left alone.
                    topMargin = it.systemWindowInsetTop + padding.top
                    leftMargin = it.systemWindowInsetLeft + padding.left
                    rightMargin = it.systemWindowInsetRight + padding.right
                }
                // New margins take effect only after another layout pass.
                requestLayout()
            }
            vSkip.setOnClickListener { onSkipClick(this, it) }
        }
    }

    companion object {
        /**
         * Finishes without calling setResult, so the caller gets the default canceled result
         * unless a result was set earlier.
         */
        internal fun onSkipClick(activity: UnlockSchedulerActivity, v: View) {
            activity.closeScreen()
        }

        /**
         * Both flows get the same label string. The regular flow also gets false.
         */
        internal fun onUpgradeClick(activity: UnlockSchedulerActivity, v: View) {
            if (isBusinessMode())
                activity.requestBusinessUpgrade("Unlock scheduler")
            else
                activity.requestUpgrade("Unlock scheduler", false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For request code 1122, the result code is passed on unchanged before finishing. Any
        // other code only reaches the base class.
        if (requestCode == 1122) {
            setResult(resultCode)
            finish()
        }
    }
}
