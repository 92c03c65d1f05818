/*
 * Each invoke looks up id in the activity, yielding null when absent or not an ImageView.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import android.widget.ImageView
import kotlin.Function0 as ViewProvider

class BindOptionalImageView2(val activity: Activity, val id: Int) : ViewProvider<ImageView?> {
    override fun invoke() = activity.findViewById<View>(id) as? ImageView
}
