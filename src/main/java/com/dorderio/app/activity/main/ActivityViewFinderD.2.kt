package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import kotlin.Function0 as ViewProvider

/**
 * Looks the view up again on every call; nothing is cached.
 */
class ActivityViewFinderD(val activity: Activity, val id: Int) : ViewProvider<View> {
    override operator fun invoke(): View = activity.findViewById<View>(id)
}
