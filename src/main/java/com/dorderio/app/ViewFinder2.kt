/*
 * Each call returns the activity's view with this id uncast, or null.
 */
package com.dorderio.app

import android.app.Activity
import android.view.View

class ViewFinder2(val activity: Activity, val id: Int) : () -> View? {
    override fun invoke(): View? {
        return activity.findViewById(id)
    }
}
