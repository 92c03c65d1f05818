package com.dorderio.app.activity

import android.app.Activity
import android.view.View

/**
 * Each invocation searches anew; an id without a view throws NullPointerException.
 */
class ActivityViewLookup(private val activity: Activity, private val viewId: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(viewId)
}
