package com.dorderio.app.activity

import android.app.Activity
import android.view.View

/**
 * Nothing is cached, and an unknown viewId ends in NullPointerException.
 */
class ActivityViewResolver(private val activity: Activity, private val viewId: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(viewId)
}
