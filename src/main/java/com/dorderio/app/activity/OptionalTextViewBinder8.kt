/*
 * Looks up the view by id afresh on every call and returns it as a TextView, or null if absent or
 * not a TextView.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View
import android.widget.TextView
import kotlin.Function0

class OptionalTextViewBinder8(val activity: Activity, val id: Int) : Function0<TextView?> {
    override fun invoke() = activity.findViewById<View>(id) as? TextView
}
