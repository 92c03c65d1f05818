/*
 * Function object that, on each call, looks up the view with the stored id in the stored activity.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class ActivityViewFinder8(
    private val activity: Activity,
    private val id: Int
) : () -> View {
    override fun invoke(): View = activity.findViewById(id)
}
