/*
 * Each invoke looks up id in the activity afresh, returning it as non-null View.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import kotlin.Function0 as ViewProvider

class BindRequiredView8(val activity: Activity, val id: Int) : ViewProvider<View> {
    override fun invoke(): View = activity.findViewById<View>(id)
}
