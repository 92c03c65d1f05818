/*
 * A function object that looks up the view by id on every call instead of caching it.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

private class ViewFinder(private val activity: Activity, val id: Int) : () -> View {
    override fun invoke(): View = activity.findViewById<View>(id)
}
