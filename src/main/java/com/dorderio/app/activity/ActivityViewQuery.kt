/*
 * Queries the activity for the view with the stored id each time it is called.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class ActivityViewQuery(private val activity: Activity, private val viewId: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(viewId)
}
