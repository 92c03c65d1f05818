/*
 * Sends a PATCH with the given body to the business API. When the response carries a non-null
 * result, it copies the clone's color code onto the asset and saves it under key.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.AppConfig
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.network.MethodType
import okhttp3.RequestBody
import org.json.JSONObject

internal suspend fun <T : BrandKitAsset> BrandKitElementsWithPlaceholders<T>.handleColorPickedPatchCoroutine(
    endpoint: String, params: RequestBody, asset: BrandKitColor, clone: BrandKitColor, key: String
) {
    val result = repository.request<JSONObject>(
        endpoint,
        params,
        AppConfig.businessApiUrl,
        MethodType.PATCH
    )

    if (result.result != null) {
        asset.colorCode = clone.colorCode
        this.saveAsset(asset, key)
    } else {
        // If the result is null, the asset is left unchanged, the list is reloaded and an error is
        // shown.
        reloadAndNotify()
        showError(true)
    }
}
