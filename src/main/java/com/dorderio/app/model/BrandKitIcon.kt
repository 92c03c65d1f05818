/*
 * Represents an icon asset in the brand kit, built from a type string or from JSON, and files
 * itself into the context's per-folder icon lists.
 */
package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import org.json.JSONObject

class BrandKitIcon : BrandKitLogoOrIcon {
    constructor(type: String = BrandKitAssetType.ICON.toString()) : super(type)
    constructor(joItem: JSONObject) : super(joItem)

    override fun addToCache(context: BrandKitContext, folderId: Long, onlyIfNew: Boolean): BrandKitAssetType? {
        val brandKitIcons = context.brandKitIcons
        val icons = brandKitIcons[folderId]

        // Nothing is added when the folder has no list or an icon with the same assetId is already
        // there; without onlyIfNew, ICON is returned even when no list exists.
        if (onlyIfNew) {
            if (icons == null)
                return null

            if (icons.any { it.assetId == assetId })
                return null
        }

        // Index 0 puts the newest icon first.
        icons?.add(0, this)
        return BrandKitAssetType.ICON
    }

    /**
     * The copy is made by a round trip through JSON.
     */
    override fun copy(): BrandKitIcon = BrandKitIcon(toJson())
}
