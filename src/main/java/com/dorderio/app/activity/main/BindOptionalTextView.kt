/*
 * Looks up the view by id on each call, returning it when it is a TextView, else null.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import android.widget.TextView
import kotlin.Function0 as ViewProvider

class BindOptionalTextView(private val activity: Activity, private val id: Int) : ViewProvider<View?> {
    override fun invoke() = activity.findViewById<View>(id) as? TextView
}
