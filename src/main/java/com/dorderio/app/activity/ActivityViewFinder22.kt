/*
 * A function object that returns the view with id from activity, looked up on every call.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class ActivityViewFinder22(val activity: Activity, val id: Int) :
        () -> View {
    override fun invoke(): View {
        return activity.findViewById(id)
    }
}
