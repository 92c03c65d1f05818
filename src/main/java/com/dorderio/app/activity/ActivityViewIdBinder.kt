/*
 * Binds an activity and a view id into a function that runs the lookup again on each call.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class ActivityViewIdBinder(private val activity: Activity, private val viewId: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(viewId)
}
