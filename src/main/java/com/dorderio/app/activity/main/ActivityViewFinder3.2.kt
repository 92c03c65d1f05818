package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

/**
 * Looks the view up on each call rather than caching it, so the lookup reflects the current
 * content view.
 */
class ActivityViewFinder3(val activity: Activity, val id: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(id)
}
