/*
 * Each call to invoke looks up the view for the stored id in the given activity.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

class OrderPrintAddressActivityFindViewA0(private val me: Activity, private val id: Int) : () -> View {
    override fun invoke(): View = me.findViewById(id)
}
