/*
 * Returns the view with viewId from the activity, looked up again on every invoke, as a
 * zero-argument function.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import kotlin.Function0 as ViewProvider

class ActivityViewFinder1(val activity: Activity, val viewId: Int) : ViewProvider<View> {
    override fun invoke(): View {
        return activity.findViewById(viewId)
    }
}
