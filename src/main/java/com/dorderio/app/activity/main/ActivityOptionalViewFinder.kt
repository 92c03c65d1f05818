/*
 * Function object that, on each call, looks up id in the activity's views, returning null when
 * nothing matches.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

class ActivityOptionalViewFinder(private val activity: Activity, private val id: Int) : () -> View? {
  override fun invoke(): View? {
    return activity.findViewById(id)
  }
}
