/*
 * Function object whose every call resolves the stored id to a view in the activity.
 */
package com.dorderio.app

import android.app.Activity
import android.view.View
import kotlin.Function0 as ViewProvider

class ActivityViewProvider5(private val activity: Activity, private val id: Int) : ViewProvider<View> {
    override fun invoke(): View = activity.findViewById(id)
}
