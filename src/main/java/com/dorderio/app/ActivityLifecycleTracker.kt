/*
 * Tracks whether the app has left the foreground with one shared isInBackground flag. Create,
 * start and resume callbacks clear the flag and a pause sets it. A check 500 ms after the pause
 * then pauses the Session only if no activity has come up in the meantime. Activities whose class
 * name starts with "com.dorderio" are set up on creation, refresh support on resume and are torn
 * down on destroy. Other activities go to k4_2.a on creation and skip the resume extras.
 */
package com.dorderio.app

import android.app.Activity
import android.os.Bundle
import com.android.billingclient.api.ProxyBillingActivity
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.Session
import com.dorderio.app.utilities.isLandingSupportSuppressed
import com.dorderio.app.utilities.refreshSupport
import com.dorderio.app.utilities.setUpActivity
import com.dorderio.app.utilities.tearDownActivity
import com.dorderio.core.base.AppHooks
import com.dorderio.core.base.runDelayed
import com.onesignal.k4_2
import java.lang.ref.WeakReference

class ActivityLifecycleTracker : AppHooks.ActivityCallbacks {
    private var isInBackground = false

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        isInBackground = false
        Analytics.logToConsole("onActivityCreated: ${activity.simplifiedName()}", "#0288D1")
        if (activity.javaClass.name.startsWith("com.dorderio"))
            setUpActivity(activity)
        else
            k4_2.a(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        isInBackground = false
        Analytics.logToConsole("onActivityStarted: ${activity.simplifiedName()}", "#0288D1")
    }

    override fun onActivityResumed(activity: Activity) {
        isInBackground = false

        // The session resumes for every activity, including ones outside the app package, before
        // the package check below returns early.
        Session.resume(activity)

        Analytics.logToConsole("onActivityResumed: ${activity.simplifiedName()}", "#0288D1")

        if (!activity.javaClass.name.startsWith("com.dorderio"))
            return

        // Support is refreshed for every app activity except ForceUpdateActivity, and except
        // LandingActivity while isLandingSupportSuppressed() is true; a LandingActivity with
        // suppression off still refreshes.
        if ((activity !is LandingActivity || !isLandingSupportSuppressed()) && activity !is ForceUpdateActivity)
            refreshSupport(activity)

        Analytics.logEvent("eventOnActivityResumed", mapOf("activity" to activity.simplifiedName()))
    }

    override fun onActivityPaused(activity: Activity) {
        // Pausing ProxyBillingActivity neither sets the flag nor schedules a check, so the billing
        // overlay is not treated as leaving the app.
        if (activity.javaClass != ProxyBillingActivity::class.java) {
            isInBackground = true
            // Checked later, so that a following activity can reset the flag when it comes up
            val reference = WeakReference(activity)
            runDelayed(500L) { checkSessionAfterPause(reference) }
        }

        Analytics.logToConsole("onActivityPaused: ${activity.simplifiedName()}", "#0288D1")
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        super.onActivitySaveInstanceState(activity, outState)
    }

    override fun onActivityStopped(activity: Activity) {
        Analytics.logToConsole("onActivityStopped: ${activity.simplifiedName()}", "#0288D1")
    }

    override fun onActivityDestroyed(activity: Activity) {
        Analytics.logToConsole("onActivityDestroyed: ${activity.simplifiedName()}", "#0288D1")

        if (activity.javaClass.name.startsWith("com.dorderio"))
            tearDownActivity(activity)
    }

    /**
     * Example: A pauses (flag true) and B resumes 200 ms later (flag false), so nothing happens;
     * if nothing resumes within 500 ms, Session.pause(A) runs.
     */
    private fun checkSessionAfterPause(activity: WeakReference<Activity>) {
        if (isInBackground)
            activity.get()?.let { Session.pause(it) }
    }
}
