/*
 * The view is looked up by the stored id in the activity on every call, not cached.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

class OrderPrintAddressActivityFindViewB0(private val me: Activity, private val id: Int) : () -> View {
    override fun invoke(): View = me.findViewById(id)
}
