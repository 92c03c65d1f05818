// Stand-in for the OneSignal 4 SDK's activity lifecycle helper (com.onesignal:OneSignal, not served here): it is told
// about activities the app does not own and keeps the latest one, as the SDK does to show its prompts over it.
package com.onesignal

import android.app.Activity
import java.lang.ref.WeakReference

@Suppress("ClassName")
object k4_2 {
    private var current: WeakReference<Activity>? = null

    /** An activity not of the app's own was created. */
    @JvmStatic
    fun a(activity: Activity) {
        current = WeakReference(activity)
    }
}
