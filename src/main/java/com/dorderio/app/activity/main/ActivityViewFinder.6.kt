package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

class ActivityViewFinder(
    private val activity: Activity,
    private val id: Int
) : () -> View {
    /**
     * Fresh lookup per call, so no view reference is held between calls.
     */
    override fun invoke(): View = activity.findViewById<View>(id)
}
