package com.dorderio.app.activity

import android.app.Activity
import android.view.View

/**
 * Looks up an optional view by ID in the given activity, returning null when it is not there.
 */
class OptionalViewFinder(
    val activity: Activity,
    val id: Int
) : () -> View? {
    override fun invoke(): View? {
        // findViewById returns null when no view has this ID, and the safe cast keeps that null
        // instead of throwing.
        return activity.findViewById<View>(id) as? View
    }
}
