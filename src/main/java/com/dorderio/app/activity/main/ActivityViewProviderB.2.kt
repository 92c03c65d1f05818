package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import kotlin.Function0 as ViewProvider

class ActivityViewProviderB(private val activity: Activity, private val id: Int) : ViewProvider<View> {
  /**
   * Each call looks the view up again by id in the current activity layout.
   */
  override fun invoke(): View = activity.findViewById(id)
}
