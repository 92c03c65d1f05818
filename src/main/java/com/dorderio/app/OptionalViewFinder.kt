package com.dorderio.app

import android.app.Activity
import android.view.View

/**
 * A function object that returns the activity's view with this id, or null when none matches.
 */
class OptionalViewFinder(private val activity: Activity, private val id: Int) : () -> View? {
    override fun invoke(): View? {
        return activity.findViewById(id)
    }
}
