/*
 * Each call looks the id up in the activity, giving null if missing or not an AppBarLayout.
 */
package com.dorderio.core.activity

import android.app.Activity
import android.view.View

import com.google.android.material.appbar.AppBarLayout

class AppBarLayoutFinder(val activity: Activity, val viewId: Int) : () -> AppBarLayout? {
    override operator fun invoke() = activity.findViewById<View?>(viewId) as? AppBarLayout
}
