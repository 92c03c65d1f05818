/*
 * Each invocation looks up the view with the given id in the activity, returning null when no view
 * matches.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import kotlin.Function0 as ViewProvider

class BindActivityOptionalView(
    private val activity: Activity,
    private val id: Int
) : ViewProvider<View?> {
    override fun invoke(): View? = activity.findViewById(id)
}
