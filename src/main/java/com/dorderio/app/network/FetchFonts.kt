/*
 * Works out which of three font sources (user brand-kit fonts, company brand-kit fonts, supported
 * fonts) still need loading, then fetches only those concurrently through asyncAll. Each source
 * starts with a flag taken from cached state. The local fetch functions overwrite those captured
 * flags, so the result reads the fetch outcomes once asyncAll returns.
 */
package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.fragments.library.fetchAssets
import com.dorderio.app.model.getBrandKitFonts
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.isBrandKitEnabled
import com.dorderio.app.utilities.isOffline
import com.dorderio.multiplatform.data.core.util.asyncAll

/**
 * @param reloadBrandKitFonts true if should ignore any existing result and reload brand kit fonts
 * @return whether all fonts are loaded, and whether they were all loaded already before this call
 */
internal suspend fun Repository.fetchFonts(
    reloadBrandKitFonts: Boolean,
    brandKitContext: BrandKitContext,
    loadFromAllAssets: Boolean,
    loadSupportedFonts: Boolean,
    context: Context?,
    ignore403: Boolean,
    configMaxAge: Long
): Pair<Boolean, Boolean> {
    // True with no fetch when brand kit is off, or when not reloading and cached fonts exist.
    // Since && binds tighter than ||, reloadBrandKitFonts only gates the cache check. In an
    // all-assets context the user cache matters only if loadFromAllAssets is set.
    var userFontsLoaded = !isBrandKitEnabled || !reloadBrandKitFonts && (if (brandKitContext.isAllAssets)
            (!loadFromAllAssets || getBrandKitFonts(BrandKitContext.USER_ASSETS) != null)
            else getBrandKitFonts(brandKitContext) != null
        )
    // Company fonts are also skipped when not loading from all assets while online.
    var companyFontsLoaded = !isBrandKitEnabled || (!loadFromAllAssets && !isOffline) || !reloadBrandKitFonts && (if (brandKitContext.isAllAssets)
            getBrandKitFonts(brandKitContext) != null
            else (!loadFromAllAssets || getBrandKitFonts(BrandKitContext.COMPANY_ASSETS) != null)
        )
    // An empty font list forces a fetch even when the config is fresh.
    var supportedFontsLoaded = when {
        !loadSupportedFonts -> true
        Fonts.getFonts().isEmpty() -> false
        else -> configRepository.hasFreshConfig()
    }

    suspend fun fetchUserAssets() {
        val assetContext = if (brandKitContext.isAllAssets) BrandKitContext.USER_ASSETS else brandKitContext

        userFontsLoaded =
            fetchAssets(assetContext, BrandKitAssetType.FONT, context).isSuccess
    }

    suspend fun fetchCompanyAssets() {
        val assetContext = if (brandKitContext.isAllAssets) brandKitContext else BrandKitContext.COMPANY_ASSETS

        companyFontsLoaded =
            fetchAssets(assetContext, BrandKitAssetType.FONT, context).isSuccess
    }

    suspend fun fetchSupported() {
        supportedFontsLoaded = fetchSupportedFonts(ignore403, configMaxAge)
    }

    // Snapshot taken before any fetch; it becomes the second value of the result.
    val alreadyLoaded = userFontsLoaded && companyFontsLoaded && supportedFontsLoaded

    // A null entry skips that source, so only the sources still missing are fetched.
    if (!(asyncAll(
        if (userFontsLoaded) null else ::fetchUserAssets,
        if (companyFontsLoaded) null else ::fetchCompanyAssets,
        if (supportedFontsLoaded) null else ::fetchSupported
    ).isNotEmpty())) {
        return (userFontsLoaded && companyFontsLoaded && supportedFontsLoaded) to alreadyLoaded
    }

    // Reached only when asyncAll returns a non-empty result.
    return false to false
}
