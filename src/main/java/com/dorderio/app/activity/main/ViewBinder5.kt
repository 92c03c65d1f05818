/*
 * Finds the view with id in the activity anew on every invoke, without caching it.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

class ViewBinder5(val activity: Activity, val id: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(id)
}
