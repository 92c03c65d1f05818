package com.dorderio.app.model

import com.dorderio.app.utilities.Cdn
import com.dorderio.app.utilities.buildSizeParams
import com.dorderio.app.utilities.withSizeParams
import com.google.gson.annotations.SerializedName

/** A single template as passed between screens: the listed template plus its preview image. */
open class Template : DesignTemplate() {

    @SerializedName(value = "image_url", alternate = ["thumbnail", "preview"])
    var imageUrl: String? = null

    /** The layout format of this template, null when the repository has no format with its id. */
    val format: LayoutFormat?
        get() = layoutFormat

    /**
     * Preview URL for a [width] x [height] slot at [scale]; with [fallback] the same image from the
     * other CDN host. Null when the template has no image.
     */
    fun thumbUrl(width: Number?, height: Number?, fallback: Boolean = false, scale: Double = 1.0): String? {
        val url = (imageUrl ?: coverUrl)?.takeIf { it.isNotEmpty() } ?: return null
        val sized = url.withSizeParams(buildSizeParams(width?.toDouble()?.times(scale), height?.toDouble()?.times(scale), null))
        return if (fallback) cdnFallback(sized) else sized
    }

    /** As [thumbUrl], for an item of [set]; the set's own image stands in when the item has none. */
    fun thumbUrl(set: TemplateSet, width: Number?, height: Number?, fallback: Boolean = false, scale: Double = 1.0): String? =
        thumbUrl(width, height, fallback, scale) ?: set.thumbUrl(width, height, fallback, scale)

    private fun cdnFallback(url: String): String {
        val static = Cdn.hosts.getValue("static")
        val s3 = Cdn.hosts.getValue("s3")
        return when {
            url.startsWith(static) -> s3 + url.removePrefix(static)
            url.startsWith(s3) -> static + url.removePrefix(s3)
            else -> url
        }
    }
}

/** A set of templates unlocked together; the set's own id and image describe the whole set. */
class TemplateSet : Template() {

    @SerializedName(value = "items", alternate = ["templates"])
    var items: List<Template> = emptyList()
}
