/*
 * Finds the view with viewId in the activity on every call; a missing view or one of another type
 * yields null.
 */
package com.dorderio.core.activity

import android.app.Activity
import android.view.View

import com.google.android.material.appbar.CollapsingToolbarLayout

class CollapsingToolbarLayoutFinder(val activity: Activity, val viewId: Int) : () -> CollapsingToolbarLayout? {
    override operator fun invoke() = activity.findViewById<View?>(viewId) as? CollapsingToolbarLayout
}
