package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.insertPathSegment
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.optStringOrNull
import org.json.JSONObject

/**
 * An image of the brand kit: a photo, an element or a background. Its "data" holds the name, the
 * image URL ("source"), its size, the image format and, for an image made from another one (such
 * as a background removal), the source asset.
 */
class BrandKitImage : BrandKitAsset {

    /** What the image is used as. */
    enum class Type {
        IMAGE,
        BACKGROUND
    }

    constructor(type: String = BrandKitAssetType.IMAGE.toString()) : super(0L, type, 0, 0L)

    constructor(joItem: JSONObject) : super(joItem) {
        with(joItem.getJSONObject("data")) {
            this@BrandKitImage.name = optStringOrNull("name")
            url = optStringOrNull("source")
            val width = optInt("width")
            val height = optInt("height")
            if (width > 0 && height > 0)
                size = Size(width, height)
            format = optInt("format")
            info = optStringOrNull("info")
            sourceAsset = optJSONObject("source_asset")
            optStringOrNull("image_type")?.let { value ->
                imageType = Type.entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: Type.IMAGE
            }
        }
    }

    var url: String? = null

    var size = Size(100, 100)

    /** Image format code: 1 for a photo, other values for graphics. */
    var format = 0

    /** Free text the user attached to the image. */
    var info: String? = null

    var imageType = Type.IMAGE

    /** True while the image is still being processed on the server and not yet available. */
    var pending = false

    private var sourceAsset: JSONObject? = null

    /** The asset this image was made from, when it was made from another one. */
    fun sourceAsset(): JSONObject? = sourceAsset

    /** URL of the full image. */
    fun imageUrl(): String? = url

    /** URL of the image's small thumbnail. */
    fun thumbnailUrl(): String? = url?.insertPathSegment("/thumb/")

    override val defaultThumbUrl: String
        get() = thumbnailUrl() ?: ""

    override fun getThumbUrlFor(context: Context?): String? =
        url?.insertPathSegment(if ((context as? ToolbarActivity)?.usesTabLayout == true) "/tab/" else "/mobile/")

    override fun toMedia(): Media {
        val m = super.toMedia()
        m.url = url
        m.size = size.copy()
        return m
    }

    override fun buildJsonData(jo: JSONObject): JSONObject = jo.apply {
        put("source", url)
        put("width", size.width)
        put("height", size.height)
        put("format", format)
        put("image_type", imageType.name.lowercase())
        info?.let { put("info", it) }
        sourceAsset?.let { put("source_asset", it) }
    }

    /** Adds the image to the front of its folder's cached list; null when it was not added. */
    override fun addToCache(context: BrandKitContext, folderId: Long, onlyIfNew: Boolean): BrandKitAssetType? {
        val images = context.brandKitImages[folderId] as? MutableList<BrandKitImage>

        if (images == null || (onlyIfNew && images.any { it.assetId == assetId }))
            return null

        images?.add(0, this)
        return BrandKitAssetType.IMAGE
    }

    /** A copy with its own identity that the user can change without touching this image. */
    fun duplicate(): BrandKitImage = BrandKitImage(toJson())

    override fun copy(): BrandKitImage = BrandKitImage(toJson())

    public override fun clone(): BrandKitImage = BrandKitImage(type)
}
