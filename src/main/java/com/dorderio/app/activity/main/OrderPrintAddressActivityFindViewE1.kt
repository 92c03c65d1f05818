/*
 * Each call to invoke finds the view for the stored id in the given activity.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

class OrderPrintAddressActivityFindViewE1(private val me: Activity, private val id: Int) : () -> View {
    override fun invoke(): View = me.findViewById(id)
}
