/*
 * Locates the view with the given id in the activity each time it is invoked.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class ActivityViewLocator(private val activity: Activity, private val viewId: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(viewId)
}
