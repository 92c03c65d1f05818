/*
 * Seeks the view with the stored id in the activity on every invocation.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class ActivityViewSeeker(private val activity: Activity, private val viewId: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(viewId)
}
