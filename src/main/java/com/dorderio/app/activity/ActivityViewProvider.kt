/*
 * Provides the activity's view for a fixed id, searching again on every call.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class ActivityViewProvider(private val activity: Activity, private val viewId: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(viewId)
}
