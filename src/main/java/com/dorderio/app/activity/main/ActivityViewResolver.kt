/*
 * Wraps an Activity and view id as a function that looks the view up anew on each call.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

class ActivityViewResolver(
    private val activity: Activity,
    private val id: Int
) : () -> View {
    override fun invoke(): View = activity.findViewById<View>(id)
}
