package com.dorderio.app.activity

import android.app.Activity
import android.view.View
import kotlin.Function0 as a_2

/**
 * Looks the view up on every call; null when the id is absent.
 */
class OptionalViewBinder(val activity: Activity, val id: Int) : a_2<View?> {
    override fun invoke() = activity.findViewById<View?>(id)
}
