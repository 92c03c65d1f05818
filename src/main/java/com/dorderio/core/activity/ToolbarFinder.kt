/*
 * Each call looks up viewId in the activity, returning null if absent or not an androidx Toolbar.
 */
package com.dorderio.core.activity

import android.app.Activity
import android.view.View

import androidx.appcompat.widget.Toolbar

class ToolbarFinder(val activity: Activity, val viewId: Int) : () -> Toolbar? {
    override operator fun invoke() = activity.findViewById<View?>(viewId) as? Toolbar
}
