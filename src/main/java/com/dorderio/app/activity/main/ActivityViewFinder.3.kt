package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

/**
 * Searches the activity's current content view on every call; a missing id throws rather than
 * returning null.
 */
class ActivityViewFinder(private val activity: Activity, private val id: Int) : () -> View {
  override fun invoke(): View {
    return activity.findViewById(id)
  }
}
