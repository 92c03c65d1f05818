package com.dorderio.app

import android.app.Activity
import android.view.View

/** Looks up an optional view by id. */
class OptionalViewLookup(private val activity: Activity, private val id: Int) : () -> View? {
    /**
     * Each invoke does a fresh lookup; null means the id is not in the layout.
     */
    override fun invoke(): View? = activity.findViewById(id)
}
