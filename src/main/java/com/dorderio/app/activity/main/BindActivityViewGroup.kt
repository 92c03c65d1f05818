/*
 * Each invocation finds the view with the given id in the activity and returns it only when it is
 * a ViewGroup, otherwise null.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import kotlin.Function0 as ViewProvider

class BindActivityViewGroup(
    private val activity: Activity,
    private val id: Int
) : ViewProvider<View?> {
    override fun invoke(): View? = activity.findViewById<View>(id) as? ViewGroup
}
