package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

/**
 * A function object that looks the view up by id in the activity on every call, so the result
 * reflects the current layout rather than a cached view.
 */
class ActivityViewFinder(val activity: Activity, val id: Int) : () -> View {

    override fun invoke(): View = activity.findViewById(id)
}
