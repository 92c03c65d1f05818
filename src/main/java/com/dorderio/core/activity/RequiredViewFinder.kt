/*
 * Looks up viewId on each call and types the result as a non-null View.
 */
package com.dorderio.core.activity

import android.app.Activity
import android.view.View

class RequiredViewFinder(val activity: Activity, val viewId: Int) : () -> View {
    override operator fun invoke(): View = activity.findViewById(viewId)
}
