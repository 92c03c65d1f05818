/*
 * Callable that returns the activity's view with the stored id, or null when findViewById finds no
 * match.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class OptionalViewLookup(private val activity: Activity, private val id: Int) : () -> View? {
    override operator fun invoke(): View? = activity.findViewById(id)
}
