/*
 * Each invocation looks up the view by id in the activity again, so nothing is cached.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class ViewFinderProvider(private val activity: Activity, private val id: Int) : () -> View {
    override operator fun invoke(): View = activity.findViewById<View>(id)
}
