/*
 * Looks up the view with the given id in the activity on each call.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class ActivityViewSearch(val activity: Activity, val id: Int) : () -> View {
    override fun invoke(): View = activity.findViewById<View>(id)
}
