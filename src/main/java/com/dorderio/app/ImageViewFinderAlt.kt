/*
 * Same per-call lookup as ImageViewFinder: an ImageView by id, or null.
 */
package com.dorderio.app

import android.app.Activity
import android.view.View
import android.widget.ImageView

class ImageViewFinderAlt(val activity: Activity, val id: Int) : () -> ImageView? {
    override fun invoke(): ImageView? {
        return activity.findViewById<View>(id) as? ImageView
    }
}
