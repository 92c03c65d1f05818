/*
 * Wraps a view lookup as a function, so each invoke calls findViewById again.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.view.View

class FindViewById(val activity: Activity, val id: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(id)
}
