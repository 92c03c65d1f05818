/*
 * Last retry step in the thumbnail chain. When the cache-only load of a reduced thumbnail URL
 * fails, it loads that URL again at low priority under the default network policy, into a
 * top-level PreloadTarget.
 */
package com.dorderio.app.fragments.template

import android.graphics.drawable.Drawable
import com.dorderio.app.model.PrintProduct
import com.dorderio.app.model.SizeHolder
import com.dorderio.core.util.loadImage
import com.squareup.picasso.Picasso

class FallbackThumbTarget(
    private val templates: Templates,
    private val type: SizeHolder?,
    private val origUrl: String,
    private val url: String,
    private val widthPreferred: Int,
    private val heightPreferred: Int,
    private val tag: String?,
    private val product: PrintProduct?
) : Templates.PreloadTarget(type, origUrl, url) {
    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        val newTarget = com.dorderio.app.fragments.template.PreloadTarget(type, origUrl, url)
        // Replacing the entry under url points preloadTargets at the target now loading, dropping
        // this one.
        templates.preloadTargets[url] = newTarget
        loadImage(url, Picasso.Priority.LOW).let { requestCreator ->
            product?.applyTo(requestCreator, preview = true)
            requestCreator.resize(widthPreferred, heightPreferred)
                .centerInside()
                .also { if (tag != null) it.tag(tag) }
                .into(newTarget)
        }
    }
}
