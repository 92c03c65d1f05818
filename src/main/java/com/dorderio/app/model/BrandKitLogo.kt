/*
 * Represents a logo asset in the brand kit, built from a type string or from JSON, and files
 * itself into the context's per-folder logo lists.
 */
package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import org.json.JSONObject

class BrandKitLogo : BrandKitLogoOrIcon {
    constructor(type: String = BrandKitAssetType.LOGO.toString()) : super(type)
    constructor(joItem: JSONObject) : super(joItem)

    override fun addToCache(context: BrandKitContext, folderId: Long, onlyIfNew: Boolean): BrandKitAssetType? {
        val brandKitLogos = context.brandKitLogos
        val logos = brandKitLogos[folderId]

        // Nothing is added when the folder has no list or a logo with the same assetId is already
        // there; without onlyIfNew, LOGO is returned even when no list exists.
        if (onlyIfNew) {
            if (logos == null)
                return null

            if (logos.any { it.assetId == assetId })
                return null
        }

        // Index 0 puts the newest logo first.
        logos?.add(0, this)
        return BrandKitAssetType.LOGO
    }

    /**
     * The copy is made by a round trip through JSON.
     */
    override fun copy(): BrandKitLogo = BrandKitLogo(toJson())
}
