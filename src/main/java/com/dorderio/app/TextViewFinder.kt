/*
 * Each call finds the view by id, giving a TextView, or null if it is absent or not a TextView.
 */
package com.dorderio.app

import android.app.Activity
import android.view.View
import android.widget.TextView

class TextViewFinder(val activity: Activity, val id: Int) : () -> TextView? {
    override fun invoke(): TextView? {
        return activity.findViewById<View>(id) as? TextView
    }
}
