/*
 * On each call, looks up the view by id and returns it as a ScrollView, or null if it is absent or
 * another type.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View
import android.widget.ScrollView
import kotlin.Function0

class OptionalScrollViewBinder(val activity: Activity, val id: Int) : Function0<ScrollView?> {
    override fun invoke() = activity.findViewById<View>(id) as? ScrollView
}
