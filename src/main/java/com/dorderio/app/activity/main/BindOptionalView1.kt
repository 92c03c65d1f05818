/*
 * Each invoke looks up id in the activity's views, yielding null when none matches.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import kotlin.Function0 as ViewProvider

class BindOptionalView1(val activity: Activity, val id: Int) : ViewProvider<View?> {
    override fun invoke() = activity.findViewById<View>(id)
}
