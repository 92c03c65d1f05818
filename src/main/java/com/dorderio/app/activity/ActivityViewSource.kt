/*
 * Looks up the activity's view with this id on every invocation.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class ActivityViewSource(val activity: Activity, val id: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(id)
}
