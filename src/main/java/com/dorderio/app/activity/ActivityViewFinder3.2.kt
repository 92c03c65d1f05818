package com.dorderio.app.activity

import android.app.Activity
import android.view.View

/**
 * Invoking it before the content view is set has no view to find.
 */
class ActivityViewFinder3(val activity: Activity, val id: Int) :
        () -> View {
    override fun invoke(): View {
        return activity.findViewById(id)
    }
}
