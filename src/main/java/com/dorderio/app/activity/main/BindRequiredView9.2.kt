package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import kotlin.Function0 as ViewProvider

/**
 * A missing id throws NullPointerException here, since the return type is non-null.
 */
class BindRequiredView9(private val activity: Activity, private val id: Int) : ViewProvider<View> {
    override fun invoke(): View = activity.findViewById(id)
}
