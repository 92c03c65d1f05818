/*
 * A function object that returns the view with this id only if it is a TextView, and null
 * otherwise.
 */
package com.dorderio.app

import android.app.Activity
import android.view.View
import android.widget.TextView

class OptionalTextViewFinder(private val activity: Activity, private val id: Int) : () -> TextView? {
    override fun invoke(): TextView? {
        return activity.findViewById<View>(id) as? TextView
    }
}
