/*
 * Resolves viewId in the activity anew on each invocation, returning null unless the view is a
 * CoordinatorLayout.
 */
package com.dorderio.core.activity

import android.app.Activity
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout

class CoordinatorLayoutFinder(val activity: Activity, val viewId: Int) : () -> CoordinatorLayout? {
    override operator fun invoke() = activity.findViewById<View?>(viewId) as? CoordinatorLayout
}
