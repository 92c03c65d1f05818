package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import kotlin.Function0 as ViewProvider

class ActivityViewFinder5(private val activity: Activity, private val viewId: Int) : ViewProvider<View> {
    /**
     * Declared non-null, so a missing id fails when the platform result is used.
     */
    override fun invoke(): View = activity.findViewById(viewId)
}
