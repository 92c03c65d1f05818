package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import kotlin.Function0 as ViewProvider

/**
 * Returns null instead of throwing when the id is absent from the layout.
 */
class BindOptionalView2(private val activity: Activity, private val id: Int) : ViewProvider<View?> {
    override fun invoke() = activity.findViewById<View?>(id)
}
