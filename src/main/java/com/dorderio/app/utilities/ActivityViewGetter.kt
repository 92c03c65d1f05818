/*
 * Wraps an activity and view id as a function; each call repeats findViewById, nothing cached.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.view.View

class ActivityViewGetter(val activity: Activity, val id: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(id)
}
