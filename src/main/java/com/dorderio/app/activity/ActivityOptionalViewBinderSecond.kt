/*
 * Fetches a view by id from the activity on every call, giving null when no view has that id.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class ActivityOptionalViewBinderSecond(private val activity: Activity, private val id: Int) : () -> View? {
    override fun invoke() = activity.findViewById<View>(id) as? View
}
