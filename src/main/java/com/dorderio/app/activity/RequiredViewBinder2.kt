/*
 * Looks up the view by id on every call; because the return type is non-null, a missing view
 * throws instead of returning null.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View
import kotlin.Function0

class RequiredViewBinder2(val activity: Activity, val id: Int) : Function0<View> {
    override fun invoke(): View = activity.findViewById<View>(id)
}
