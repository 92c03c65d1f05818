/*
 * Gives a function that, on each call, finds the view with the stored id in the activity.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class ActivityViewHolderSource(private val activity: Activity, private val viewId: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(viewId)
}
