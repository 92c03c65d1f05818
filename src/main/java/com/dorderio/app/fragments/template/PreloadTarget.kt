package com.dorderio.app.fragments.template

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.dorderio.app.model.Size
import com.dorderio.app.model.SizeHolder
import com.dorderio.core.util.logV
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/**
 * Picasso target for a queued thumbnail preload. Picasso keeps targets only weakly, so the caller
 * holds it until one of the callbacks runs. When fallbackUrl is set, it is the URL that was
 * actually requested in place of url.
 */
open class PreloadTarget(
    private val template: SizeHolder?,
    private val url: String,
    private val fallbackUrl: String? = null
) : Target {
    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        logV("Fail image preload ${fallbackUrl ?: url}")
    }

    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        logV("Success image preload ${fallbackUrl ?: url}")
        // A template without a known size takes the size of its loaded thumbnail
        if (template != null && template.displaySize == null && bitmap != null) {
            template.displaySize = Size(bitmap.width, bitmap.height)
        }
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
}
