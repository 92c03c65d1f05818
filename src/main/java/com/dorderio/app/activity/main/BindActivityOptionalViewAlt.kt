/*
 * Returns the activity's view for the stored id on every call, or null if the layout has none.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import kotlin.Function0 as ViewProvider

class BindActivityOptionalViewAlt(
    private val activity: Activity,
    private val id: Int
) : ViewProvider<View?> {
    override fun invoke(): View? = activity.findViewById(id)
}
