/*
 * Looks up the view by id on each call, returning it when it is an ImageView, else null.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import android.widget.ImageView
import kotlin.Function0 as ViewProvider

class BindOptionalImageView(private val activity: Activity, private val id: Int) : ViewProvider<View?> {
    override fun invoke() = activity.findViewById<View>(id) as? ImageView
}
