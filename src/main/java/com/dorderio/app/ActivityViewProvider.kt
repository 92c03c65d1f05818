/*
 * Lazily supplies an activity's view by id, calling findViewById anew on every invocation.
 */
package com.dorderio.app

import android.app.Activity
import android.view.View
import kotlin.Function0 as ViewProvider

// region Helper classes

class ActivityViewProvider(private val activity: Activity, private val id: Int) : ViewProvider<View> {
    override fun invoke(): View = activity.findViewById(id)
}
// endregion
