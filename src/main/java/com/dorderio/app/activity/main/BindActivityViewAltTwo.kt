/*
 * Each call looks up the activity's view with the given id and hands it back typed as a non-null
 * View.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import kotlin.Function0 as ViewProvider

class BindActivityViewAltTwo(
    private val activity: Activity,
    private val id: Int
) : ViewProvider<View> {
    override fun invoke(): View = activity.findViewById(id)
}
