/*
 * Looks up the view with this id in the activity on each call, and returns null when no match is
 * found.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

class OptionalActivityViewBinder2(
    val activity: Activity,
    val id: Int
) : () -> View? {
    override fun invoke(): View? = (activity.findViewById<View>(id) as? View)
}
