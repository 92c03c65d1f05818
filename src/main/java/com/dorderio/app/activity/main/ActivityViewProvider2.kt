/*
 * Wraps a lookup of one view in an activity as a no-argument function; each call runs findViewById
 * again.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

class ActivityViewProvider2(private val activity: Activity, private val viewId: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(viewId)
}
