/*
 * Retrieves the activity's view for a fixed id, doing a fresh lookup whenever it is invoked.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class ActivityViewRetriever(private val activity: Activity, private val viewId: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(viewId)
}
