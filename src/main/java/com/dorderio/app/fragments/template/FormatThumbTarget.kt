/*
 * Handles a failed thumbnail load by trying a reduced variant of the preview URL from cache only.
 * The variant comes from the matching restricted-template page or from the design template's
 * preview; for any other type nothing more is tried. The new load goes into a FallbackThumbTarget,
 * which retries the variant from the network if the offline load also fails.
 */
package com.dorderio.app.fragments.template

import android.graphics.drawable.Drawable
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.PrintProduct
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.DesignTemplate
import com.dorderio.app.model.SizeHolder
import com.dorderio.core.util.loadImage
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

class FormatThumbTarget(
    private val templates: Templates,
    private val type: SizeHolder?,
    private val url: String,
    private val i: Int,
    private val format: LayoutFormat,
    private val widthPreferred: Int,
    private val heightPreferred: Int,
    private val tag: String?,
    private val product: PrintProduct?
) : Templates.PreloadTarget(type, url) {
    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        super.onBitmapFailed(e, errorDrawable)

        val minimized = if (templates.hasRestrictedPages() && type is RestrictedTemplate) {
            // The page index skips items that are not RestrictedTemplate: with items [A, B, R1,
            // R2], where A and B are unrestricted, and i = 3, two items are skipped and page 1 is
            // used.
            type.pages[i - templates.items.subList(0, i).count { it !is RestrictedTemplate }]
                .buildUrlForProject(type, format, templates.project, true)
        } else if (type is DesignTemplate) {
            type.getPreviewUrl(format, templates.project, true)
        } else
            null

        minimized?.let {
            val newTarget = FallbackThumbTarget(templates, type, url, it, widthPreferred, heightPreferred, tag, product)
            templates.preloadTargets[it] = newTarget
            loadImage(it, Picasso.Priority.LOW).let { requestCreator ->
                product?.applyTo(requestCreator, preview = true)
                requestCreator.resize(widthPreferred, heightPreferred)
                    .centerInside()
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .also { if (tag != null) it.tag(tag) }
                    .into(newTarget)
            }
        }
    }
}
