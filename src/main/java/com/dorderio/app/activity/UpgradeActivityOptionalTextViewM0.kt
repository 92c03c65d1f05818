/*
 * Looks up the view with this id on each call and returns it as a TextView, or null if absent or
 * another type.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View
import android.widget.TextView

class UpgradeActivityOptionalTextViewM0(val activity: Activity, val id: Int) : () -> TextView? {
    override fun invoke(): TextView? = activity.findViewById<View>(id) as? TextView
}
