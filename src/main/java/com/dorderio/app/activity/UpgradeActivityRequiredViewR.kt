/*
 * Looks up the view with this id on each call; a missing id fails with a NullPointerException.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class UpgradeActivityRequiredViewR(val activity: Activity, val id: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(id)
}
