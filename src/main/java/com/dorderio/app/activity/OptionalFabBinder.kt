/*
 * On each call, looks up the view by id in the activity and returns it as a floating action
 * button, or null if it is absent or not one.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlin.Function0

class OptionalFabBinder(val activity: Activity, val id: Int) : Function0<FloatingActionButton?> {
    override fun invoke() = activity.findViewById<View>(id) as? FloatingActionButton
}
