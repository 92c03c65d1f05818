package com.dorderio.app.activity

import android.app.Activity
import android.view.View
import android.widget.ScrollView
import kotlin.Function0 as a_2

/**
 * Null if the id is missing or the view is not a ScrollView.
 */
class OptionalScrollViewBinder(val activity: Activity, val id: Int) : a_2<ScrollView?> {
    override fun invoke() = activity.findViewById<View>(id) as? ScrollView
}
