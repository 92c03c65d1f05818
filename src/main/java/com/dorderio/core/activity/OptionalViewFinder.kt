/*
 * Looks up viewId in the activity on each call, returning null when no view matches.
 */
package com.dorderio.core.activity

import android.app.Activity
import android.view.View

class OptionalViewFinder(val activity: Activity, val viewId: Int) : () -> View? {
    override operator fun invoke() = activity.findViewById<View?>(viewId) as? View
}
