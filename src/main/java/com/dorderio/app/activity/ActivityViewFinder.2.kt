package com.dorderio.app.activity

import android.app.Activity
import android.view.View

/**
 * Looks the view up on every call; a missing viewId throws NullPointerException.
 */
class ActivityViewFinder(private val activity: Activity, private val viewId: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(viewId)
}
