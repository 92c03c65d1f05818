/*
 * Looks up the view with id in the activity on each call, returning null when none matches.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

class OptionalViewBinder1(val activity: Activity, val id: Int) : () -> View? {
    override fun invoke(): View? = activity.findViewById<View>(id) as? View
}
