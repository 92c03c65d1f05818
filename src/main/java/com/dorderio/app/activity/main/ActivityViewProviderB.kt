/*
 * Returns the activity's view with the given id whenever it is invoked.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

class ActivityViewProviderB(val activity: Activity, val id: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(id)
}
