/*
 * A function object returning the activity's view with this id, declared non-null.
 */
package com.dorderio.app

import android.app.Activity
import android.view.View

class ViewFinder(private val activity: Activity, private val id: Int) : () -> View {
    override fun invoke(): View {
        return activity.findViewById(id)
    }
}
