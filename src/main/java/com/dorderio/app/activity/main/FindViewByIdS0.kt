/*
 * Each invocation searches the activity again for the view with the stored id.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

class FindViewByIdS0(
    private val activity: Activity,
    private val id: Int
) : () -> View {
    override fun invoke(): View = activity.findViewById(id)
}
