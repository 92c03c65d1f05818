package com.dorderio.app.activity

import android.app.Activity
import android.view.View

/**
 * Every call re-runs findViewById; no match throws NullPointerException.
 */
class ActivityViewGetter(private val activity: Activity, private val viewId: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(viewId)
}
