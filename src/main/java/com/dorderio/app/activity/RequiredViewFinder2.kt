/*
 * Looks up the view with this id in the activity and hands it to callers as a non-null View.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class RequiredViewFinder2(private val activity: Activity, private val id: Int) : () -> View {
    override fun invoke(): View = activity.findViewById<View>(id)
}
