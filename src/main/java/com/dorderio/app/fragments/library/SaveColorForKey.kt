package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.brandKitColors
import com.dorderio.app.model.brandKitContent
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.toRequestBody
import org.json.JSONObject

/**
 * Makes [asset] the colour of the placeholder [key]: the key's brand kit content is linked to it,
 * or added when the key has none yet. The rows are bound again once the server accepted it; a
 * failure shows the error.
 */
internal suspend fun BrandKitElementsWithPlaceholders<*>.saveAsset(asset: BrandKitColor, key: String) {
    val existing = brandKitContext.brandKitContent?.firstOrNull { it.type2 == key }
    // The request is built from a copy, so the cached content keeps its old link if it fails.
    val content = (existing?.let { BrandKitContent(it.toJson()) } ?: BrandKitContent()).apply {
        type2 = key
        assetType = BrandKitAssetType.COLOR
        this.asset = asset
    }
    val endpoint = BrandKitAssetType.CONTENT.endpoint(brandKitContext.isCompany)

    val result = repository.request<JSONObject>(
        if (existing == null) endpoint else "$endpoint/${existing.assetId}",
        content.toJson().toRequestBody(),
        brandKitContext.baseUrl,
        if (existing == null) MethodType.POST else MethodType.PATCH
    ).result

    if (result != null) {
        if (existing != null) {
            existing.assetType = BrandKitAssetType.COLOR
            existing.asset = asset
        } else
            brandKitContext.brandKitContent?.add(0, BrandKitContent(result).also { it.asset = asset })
        reloadAndNotify()
    } else
        showError(true)
}

/**
 * Adds [asset] to the brand kit as a new colour, then makes it the colour of the placeholder
 * [key]. A failed add shows the error.
 */
internal suspend fun BrandKitElementsWithPlaceholders<*>.saveColor(asset: BrandKitColor, key: String) {
    val result = repository.request<JSONObject>(
        BrandKitAssetType.COLOR.endpoint(brandKitContext.isCompany),
        asset.toJson().toRequestBody(),
        brandKitContext.baseUrl,
        MethodType.POST
    ).result ?: return showError(true)

    val color = BrandKitColor(result)
    brandKitContext.brandKitColors?.add(0, color)
    saveAsset(color, key)
}
