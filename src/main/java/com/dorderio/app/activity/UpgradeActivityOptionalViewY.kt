/*
 * Looks up the view with this id on each call, returning null when the activity has none.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class UpgradeActivityOptionalViewY(val activity: Activity, val id: Int) : () -> View? {
    override fun invoke(): View? = activity.findViewById<View>(id) as? View
}
