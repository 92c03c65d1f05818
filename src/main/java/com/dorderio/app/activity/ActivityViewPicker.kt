/*
 * Picks the view with the stored id out of the activity whenever invoked.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class ActivityViewPicker(private val activity: Activity, private val viewId: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(viewId)
}
