package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import kotlin.Function0 as ViewProvider

class ActivityViewProviderC(private val activity: Activity, private val id: Int) : ViewProvider<View> {
  /**
   * The view is resolved lazily, so calling before the layout is set finds nothing.
   */
  override fun invoke(): View = activity.findViewById(id)
}
