package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

/**
 * Finds the view on every call with no caching, so it's only valid once the layout is set.
 */
private class ActivityViewFinder2(private val activity: Activity, private val id: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(id)
}
