/*
 * Looks up the view with the given id in the activity on each invocation.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import kotlin.Function0 as ViewProvider

class ViewByIdProvider(val activity: Activity, val id: Int) : ViewProvider<View> {
    override fun invoke(): View = activity.findViewById(id)
}
