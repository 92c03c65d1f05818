/*
 * Brand kit color asset. The colorCode setter keeps the derived RGB int and opaque hex string in
 * step with the code. The color is read from and written to JSON, and addToCache places it at the
 * front of the context's cached color list.
 */
package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.colorCodeToRgb
import com.dorderio.core.base.colorToHexOpaque
import org.json.JSONObject

class BrandKitColor : BrandKitAsset {

    private var colorInt = 0

    var colorCode = 0
        set(value) {
            field = value
            // The derived values are recomputed only in this setter, so hexCode stays at its
            // initial #FFFFFF until colorCode is first assigned.
            colorInt = colorCodeToRgb(value)
            hexCode = colorToHexOpaque(colorInt)
        }
    private var hexCode = "#FFFFFF"

    var palette: Long = 0

    fun getColorInt() = colorInt

    fun getHexCode() = hexCode

    constructor(type: String = BrandKitAssetType.COLOR.toString()) : super(0L, type, 0, 0L)

    constructor(joItem: JSONObject) : super(joItem) {
        val jo = joItem.getJSONObject("data")

        label = jo.optString("name")
        palette = jo.optLong("palette")
        // This is assigned last so the setter fills colorInt and hexCode. getInt throws if
        // color_code is missing, while name and palette fall back to an empty string and 0.
        colorCode = jo.getInt("color_code")
    }

    override fun buildJsonData(jo: JSONObject) = jo.put("color_code", colorCode).let { joData ->
        if (palette > 0)
            joData.put("palette", palette)
        else
            joData
    }

    override fun addToCache(context: BrandKitContext, folderId: Long, onlyIfNew: Boolean): BrandKitAssetType? {
        val colors = context.brandKitColors
        // When onlyIfNew is set, a missing list or an existing asset with the same assetId means
        // nothing is added and null is returned. Otherwise COLOR is returned even if the list is
        // null.
        if (onlyIfNew && (colors == null || colors.any { it.assetId == assetId }))
            return null
        colors?.add(0, this)
        return BrandKitAssetType.COLOR
    }

    /**
     * Copies through JSON, so the ids, color, palette and label carry over.
     */
    public override fun clone() = BrandKitColor(toJson())
}
