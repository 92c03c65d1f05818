package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

class ActivityViewProvider(
    private val activity: Activity,
    private val id: Int
) : () -> View {
    /**
     * Looks the view up again on every call; null if the id is absent from the current layout.
     */
    override fun invoke(): View = activity.findViewById<View>(id)
}
