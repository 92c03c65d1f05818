package com.dorderio.core.util

import android.app.Activity
import android.view.View

/**
 * Unlike ActivityViewProvider, the result type admits a missing view.
 */
class OptionalActivityViewProvider(private val activity: Activity, private val viewId: Int) : () -> View? {
    // Null when the activity has no view with this id
    override operator fun invoke(): View? = activity.findViewById(viewId)
}
