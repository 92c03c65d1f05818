/*
 * Wraps an activity and a view id as a no-argument function that looks the view up on every call.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class ActivityViewAccessor(private val activity: Activity, private val viewId: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(viewId)
}
