/*
 * Reads the view with the stored id from the activity anew on each call.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class ActivityViewReader(private val activity: Activity, private val viewId: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(viewId)
}
