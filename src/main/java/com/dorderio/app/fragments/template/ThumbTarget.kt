/*
 * First step of the thumbnail retry chain. On failure it loads the same URL again at low priority,
 * resized and centered inside the preferred size. URLs containing one of the
 * SupportContact.urlFragments values get a FormatThumbTarget, which can fall back to a reduced
 * variant; all other URLs get a top-level PreloadTarget.
 */
package com.dorderio.app.fragments.template

import android.graphics.drawable.Drawable
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.PrintProduct
import com.dorderio.app.model.SizeHolder
import com.dorderio.app.utilities.SupportContact
import com.dorderio.core.util.loadImage
import com.squareup.picasso.Picasso

class ThumbTarget(
    private val templates: Templates,
    private val type: SizeHolder?,
    private val url: String,
    private val widthPreferred: Int,
    private val heightPreferred: Int,
    private val tag: String?,
    private val i: Int,
    private val format: LayoutFormat,
    private val product: PrintProduct?
) : Templates.PreloadTarget(type, url) {
    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        // The package-qualified PreloadTarget in the else branch is the top-level class, not the
        // Templates.PreloadTarget this class extends.
        val target = when {
            SupportContact.urlFragments.values.any { url.contains(it) } -> {
                FormatThumbTarget(templates, type, url, i, format, widthPreferred, heightPreferred, tag, product)
            }
            else -> com.dorderio.app.fragments.template.PreloadTarget(type, url)
        }

        templates.preloadTargets[url] = target
        loadImage(url, Picasso.Priority.LOW).let { requestCreator ->
            product?.applyTo(requestCreator, preview = true)
            requestCreator.resize(widthPreferred, heightPreferred)
                .centerInside()
                .also { if (tag != null) it.tag(tag) }
                .into(target)
        }
    }
}
