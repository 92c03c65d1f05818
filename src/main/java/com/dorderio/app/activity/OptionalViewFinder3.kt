/*
 * Looks up the view with this id in the activity, returning null when none matches.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class OptionalViewFinder3(private val activity: Activity, private val id: Int) : () -> View? {
    override fun invoke() = activity.findViewById<View>(id)
}
