/*
 * Finds the view with this id in the activity, returning null when it is absent or is not a
 * TextView.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View
import android.widget.TextView

class OptionalTextViewFinder2(private val activity: Activity, private val id: Int) : () -> TextView? {
    override fun invoke() = activity.findViewById<View>(id) as? TextView
}
