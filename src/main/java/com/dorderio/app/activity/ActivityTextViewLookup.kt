/*
 * Supplies a TextView by id from the activity, or null when absent or another type.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View
import android.widget.TextView

class ActivityTextViewLookup(val activity: Activity, val id: Int) : () -> TextView? {
    override fun invoke() = activity.findViewById<View>(id) as? TextView?
}
