/*
 * Detects when the app comes to the foreground and when it leaves, using activity start and stop
 * callbacks, and reports these to AppHooks.sessionListener as session start, screen and session
 * end events. onActivityStarted raises sessionCount. When the count is one, it starts a session
 * only after a background period or a pause longer than timeoutMillis. The stop that brings the
 * count to zero stamps lastStoppedTime and schedules a delayed check. That check ends the session
 * only if no activity has started since and the app is not already marked as in the background.
 */
package com.dorderio.core.base

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ProcessLifecycleOwner
import com.dorderio.core.util.activityScope
import com.dorderio.core.util.info
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.networkStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SessionListener : AppHooks.ActivityCallbacks {
    /**
     * Time at which the started count last reached zero. It starts at 0.
     */
    private var lastStoppedTime = 0L

    private val timeoutMillis = 3_000L

    /**
     * Starts as true so the first activity start always opens a session.
     */
    private var inBackground = true

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        initContext(activity)

        initCount++
    }

    override fun onActivityDestroyed(activity: Activity) {
        initCount--
    }

    override fun onActivityPaused(activity: Activity) {
        initResources(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        updateResources(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        updateResources(activity)

        // A second visible activity (count 2) reports onScreen. With a count of 1, a session
        // starts only when the app was in the background or was stopped more than 3000 ms ago. For
        // example, a stop at 10000 followed by a start at 12000 does neither, because 13000 is not
        // less than 12000.
        if (++sessionCount > 1) {
            inBackground = false

            AppHooks.sessionListener?.onScreen(activity.javaClass.name, activity)
        } else if (inBackground || lastStoppedTime + timeoutMillis < System.currentTimeMillis()) {
            inBackground = false

            val applicationContext = activity.applicationContext

            // The network status is logged on ioDispatcher in the activity's scope. It uses the
            // application context captured above.
            activity.activityScope().launch(ioDispatcher) {
                val networkStatus = applicationContext!!.networkStatus()
                info("APP IN FOREGROUND, network status $networkStatus")
            }

            AppHooks.sessionListener?.onSessionStart(activity, true)
        }
    }

    /**
     * - Down to zero started activities.
     * - Waits for **[timeoutMillis]** and then considers us in the background provided there are not newly started activities at that point.
     */
    override fun onActivityStopped(activity: Activity) {
        sessionCount--

        if (sessionCount == 0) {
            lastStoppedTime = System.currentTimeMillis()

            // Only the hash code and the application context are captured, so the delayed
            // coroutine keeps no reference to the activity.
            val originatingActivityCode = activity.hashCode()
            val applicationContext = activity.applicationContext

            // The process lifecycle scope outlives the activity, so the delayed check still runs
            // after the activity is destroyed.
            ProcessLifecycleOwner.get().lifecycleScope.launch {
                delay(timeoutMillis)

                // A start during the delay raises the count, so the session continues.
                if (sessionCount != 0)
                    return@launch

                // Prevents a second end when several zero-count stops each schedule a check. For
                // example, with stops at 0 and 1000, the check at 3000 ends the session and the
                // check at 4000 returns here.
                if (inBackground)
                    return@launch

                inBackground = true

                val networkStatus = applicationContext!!.networkStatus()
                info("APP IN BACKGROUND, network status $networkStatus")

                // The listener's onSessionEnd is called on the main dispatcher.
                withContext(mainDispatcher()) {
                    AppHooks.sessionListener?.onSessionEnd(
                        originatingActivityCode,
                        applicationContext!!,
                        true
                    )
                }
            }
        }
    }
}
