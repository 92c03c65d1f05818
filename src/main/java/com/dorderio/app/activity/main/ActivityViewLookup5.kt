/*
 * Each invocation returns whatever view the activity holds under id at that moment.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

class ActivityViewLookup5(val activity: Activity, val id: Int) : () -> View {
    override fun invoke(): View = activity.findViewById(id)
}
