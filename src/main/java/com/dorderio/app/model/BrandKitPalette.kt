/*
 * A palette asset in a brand kit: an ordered list of colors plus a palette id and label, built
 * either empty or from a JSON item whose "data" object carries name, id and colors. Each parsed
 * color is tagged with the palette id. toJson writes the colors through buildJsonData and puts the
 * id back under "data", so clone makes a copy by going through JSON. addToCache puts the palette
 * at the front of the context's palette list.
 */
package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.mapObjectsTo
import org.json.JSONArray
import org.json.JSONObject

class BrandKitPalette : BrandKitAsset {
    /**
     * Creates an empty palette of the given type, passing zeros for the base asset's numeric
     * arguments.
     */
    constructor(type: String = BrandKitAssetType.PALETTE.toString()) : super(0L, type, 0, 0L)

    constructor(joItem: JSONObject) : super(joItem) {
        val jsonData = joItem.getJSONObject("data")
        label = jsonData.optString("name")
        // paletteId must be set before the colors are parsed, because createColorFromJson copies
        // it into each color.
        paletteId = jsonData.optLong("id")
        jsonData.optJSONArray("colors").mapObjectsTo(colors) {
            createColorFromJson(it)
        }
    }

    var colors: MutableList<BrandKitColor> = ArrayList()

    override fun buildJsonData(jo: JSONObject): JSONObject = jo.put("colors", JSONArray().apply {
        colors.forEach { put(it.toJson()) }
    })

    var paletteId = 0L

    private fun createColorFromJson(jsonObject: JSONObject) = BrandKitColor(jsonObject).apply { this.palette = paletteId }

    override fun addToCache(context: BrandKitContext, folderId: Long, onlyIfNew: Boolean): BrandKitAssetType? {
        val palettes = context.brandKitPalettes

        // When only new ones are wanted, a missing cache or an existing entry means nothing is added
        return if (!onlyIfNew || palettes?.none { it.assetId == assetId } == true) {
            // Index 0 puts the newest palette first. If the context has no list, nothing is
            // stored, but PALETTE is still returned when onlyIfNew is false.
            palettes?.add(0, this)
            BrandKitAssetType.PALETTE
        } else null
    }

    /**
     * The copy goes through toJson, so it keeps paletteId and its colors are parsed again.
     */
    override fun clone() = BrandKitPalette(toJson())

    override fun toJson() = super.toJson().apply {
        getJSONObject("data").put("id", paletteId)
    }
}
