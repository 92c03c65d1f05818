/*
 * Looks up the view with this id in the activity again on every call.
 */
package com.dorderio.core.util

import android.app.Activity
import android.view.View

class ActivityViewProvider(private val activity: Activity, private val viewId: Int) : () -> View {
    override operator fun invoke(): View = activity.findViewById(viewId)
}
