package com.dorderio.app.activity

import android.app.Activity
import android.view.View

/**
 * Looks up the view each time it is invoked, so it is found only once the layout exists.
 */
class ActivityViewFinder2(val activity: Activity, val id: Int) :
        () -> View {
    override fun invoke(): View {
        return activity.findViewById(id)
    }
}
