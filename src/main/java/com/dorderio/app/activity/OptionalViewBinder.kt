/*
 * Looks up the view by id in the activity on every call, returning null when no such view exists.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View
import kotlin.Function0

class OptionalViewBinder(val activity: Activity, val id: Int) : Function0<View?> {
    override fun invoke() = activity.findViewById<View?>(id)
}
