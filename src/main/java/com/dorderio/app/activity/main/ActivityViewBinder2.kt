/*
 * Looks up the view with this id in the activity on every call, without caching it.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

class ActivityViewBinder2(
    val activity: Activity,
    val id: Int
) : () -> View {
    override fun invoke(): View = activity.findViewById<View>(id)
}
