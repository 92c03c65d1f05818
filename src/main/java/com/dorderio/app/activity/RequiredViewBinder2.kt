package com.dorderio.app.activity

import android.app.Activity
import android.view.View
import kotlin.Function0 as a_2

/**
 * The non-null return type makes a missing id throw NullPointerException.
 */
class RequiredViewBinder2(val activity: Activity, val id: Int) : a_2<View> {
    override fun invoke(): View = activity.findViewById<View>(id)
}
