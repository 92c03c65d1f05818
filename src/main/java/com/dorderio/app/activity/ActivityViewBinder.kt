/*
 * Looks up a view by id in the activity each time it is invoked, without caching it.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class ActivityViewBinder(private val activity: Activity, private val id: Int) : () -> View {
    override fun invoke() = activity.findViewById<View>(id)
}
