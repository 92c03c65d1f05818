/*
 * Wraps a findViewById call on the activity as a no-argument function.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

class ActivityViewLookupJ0(val activity: Activity, val viewId: Int) : () -> View {
	override fun invoke(): View = activity.findViewById(viewId)
}
