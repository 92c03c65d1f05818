/*
 * Callable that looks up the activity's view with the stored id on each call.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class UpgradeButtonLookup(private val activity: Activity, private val id: Int) : () -> View {
    override operator fun invoke() = activity.findViewById<View>(id)
}
