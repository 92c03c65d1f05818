package com.dorderio.app.utilities

import android.app.Activity
import java.util.concurrent.TimeUnit

private const val FIRST_LAUNCH_AT_KEY = "prefsKeyFirstLaunchAt"
private const val SIGNED_IN_PROMPT_AT_KEY = "prefsKeySignedInPromptShownAt"

/** True until the first session start has been handled on this install. */
fun isFirstLaunch(): Boolean = !userPrefs().contains(FIRST_LAUNCH_AT_KEY)

/** Records the first launch, so [isFirstLaunch] turns false, and tracks it. */
fun handleFirstLaunch(activity: Activity) {
    userPrefs().edit().putLong(FIRST_LAUNCH_AT_KEY, System.currentTimeMillis()).apply()
    Analytics.track("First launch", mapOf("screen" to activity.javaClass.simpleName))
}

/**
 * Offers the upgrade to a signed-in user without a plan, at most once a day and only while the
 * server does not turn the prompt off.
 */
fun showSignedInPrompt(activity: Activity) {
    if (!showUpgradePrompt() || activity.isFinishing) return
    val prefs = userPrefs()
    val now = System.currentTimeMillis()
    if (now - prefs.getLong(SIGNED_IN_PROMPT_AT_KEY, 0L) < TimeUnit.DAYS.toMillis(1)) return
    prefs.edit().putLong(SIGNED_IN_PROMPT_AT_KEY, now).apply()
    activity.showUpgrade("Signed in session start")
}
