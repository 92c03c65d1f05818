/*
 * Looks up the view with this id in the activity on each call; the safe cast yields null when
 * nothing is found or the view is not a ProgressBar.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import android.widget.ProgressBar

class OptionalProgressBarBinder(
    val activity: Activity,
    val id: Int
) : () -> ProgressBar? {
    override fun invoke(): ProgressBar? = (activity.findViewById<View>(id) as? ProgressBar)
}
