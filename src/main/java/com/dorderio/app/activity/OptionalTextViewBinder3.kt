package com.dorderio.app.activity

import android.app.Activity
import android.view.View
import android.widget.TextView
import kotlin.Function0 as a_2

/**
 * Null if the id is missing or the view is not a TextView.
 */
class OptionalTextViewBinder3(val activity: Activity, val id: Int) : a_2<TextView?> {
    override fun invoke() = activity.findViewById<View>(id) as? TextView
}
