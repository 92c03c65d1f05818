package com.dorderio.app.activity

import android.app.Activity
import android.view.View

/**
 * The lookup runs per call; an id that matches nothing throws NullPointerException.
 */
class ActivityViewFetcher(private val activity: Activity, private val viewId: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(viewId)
}
