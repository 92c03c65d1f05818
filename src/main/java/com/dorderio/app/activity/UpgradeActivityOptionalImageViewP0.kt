/*
 * Looks up the view with this id on each call and returns it as an ImageView, or null if absent or
 * another type.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View
import android.widget.ImageView

class UpgradeActivityOptionalImageViewP0(val activity: Activity, val id: Int) : () -> ImageView? {
    override fun invoke(): ImageView? = activity.findViewById<View>(id) as? ImageView
}
