/*
 * On every call, the view with the id is returned if it is a CompoundButton; a missing or
 * different view gives null.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import kotlin.Function0 as ViewProvider

class OptionalCompoundButtonFinder2(private val activity: Activity, private val viewId: Int) : ViewProvider<View?> {
    override fun invoke(): View? = activity.findViewById<View>(viewId) as? CompoundButton
}
