package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Cache

/** Whether the assets of this kind are kept in [Cache] once fetched, so they can be served from there. */
fun BrandKitAssetType.isCacheable(): Boolean = when (this) {
    BrandKitAssetType.LOGO, BrandKitAssetType.ICON, BrandKitAssetType.IMAGE, BrandKitAssetType.VIDEO,
    BrandKitAssetType.TEXT, BrandKitAssetType.FONT, BrandKitAssetType.COLOR, BrandKitAssetType.PALETTE -> true
    else -> false
}

/**
 * The cached assets of [type] of this owner, of every folder; null when none have been fetched
 * (or the kind is not cached).
 */
fun BrandKitContext.cachedAssets(type: BrandKitAssetType): List<BrandKitAsset>? {
    val byFolder: Map<Long, List<BrandKitAsset>>? = when (type) {
        BrandKitAssetType.LOGO -> if (isCompany) Cache.companyBrandKitLogos else Cache.userBrandKitLogos
        BrandKitAssetType.ICON -> if (isCompany) Cache.companyBrandKitIcons else Cache.userBrandKitIcons
        BrandKitAssetType.IMAGE -> if (isCompany) Cache.companyBrandKitImages else Cache.userBrandKitImages
        BrandKitAssetType.VIDEO -> if (isCompany) Cache.companyBrandKitVideos else Cache.userBrandKitVideos
        BrandKitAssetType.TEXT -> if (isCompany) Cache.companyBrandKitTexts else Cache.userBrandKitTexts
        else -> null
    }
    if (byFolder != null)
        return if (byFolder.isEmpty()) null else byFolder.values.flatten()

    return when (type) {
        BrandKitAssetType.FONT -> if (isCompany) Cache.companyBrandKitFonts else Cache.userBrandKitFonts
        BrandKitAssetType.COLOR -> if (isCompany) Cache.companyBrandKitColors else Cache.userBrandKitColors
        BrandKitAssetType.PALETTE -> if (isCompany) Cache.companyBrandKitPalettes else Cache.userBrandKitPalettes
        else -> null
    }?.toList()
}
