/*
 * Each invocation finds the view with the given id in the activity and returns it only when it is
 * a ProgressBar, otherwise null.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import kotlin.Function0 as ViewProvider

class BindActivityProgressBar(
    private val activity: Activity,
    private val id: Int
) : ViewProvider<View?> {
    override fun invoke(): View? = activity.findViewById<View>(id) as? ProgressBar
}
