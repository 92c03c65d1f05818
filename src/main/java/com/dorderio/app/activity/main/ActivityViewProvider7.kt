/*
 * Acts as a function that looks up the activity's view by id on each call.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

class ActivityViewProvider7(
    private val activity: Activity,
    private val id: Int
) : () -> View {
    override fun invoke(): View = activity.findViewById(id)
}
