package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import kotlin.Function0 as ViewProvider

class ActivityViewProvider(private val activity: Activity, private val id: Int) : ViewProvider<View> {
  /**
   * The view is looked up again on each call and may be null if the id is absent.
   */
  override fun invoke(): View = activity.findViewById(id)
}
