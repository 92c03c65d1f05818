/*
 * Each invocation searches the activity for viewId and yields null if nothing has that id.
 */
package com.dorderio.core.activity

import android.app.Activity
import android.view.View

class OptionalViewFinder2(val activity: Activity, val viewId: Int) : () -> View? {
    override operator fun invoke() = activity.findViewById<View?>(viewId) as? View
}
