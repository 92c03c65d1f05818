package com.dorderio.app.network

import com.dorderio.app.AppConfig
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.network.model.NetworkResponse
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.util.logThrowable
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Loads the user's own placeholder assets of the current company into [Cache.userProfileAssets],
 * by the placeholder each one fills; a linked asset stands for the content that links it. False
 * when they could not be loaded.
 */
internal suspend fun loadProfileAssets(repository: Repository): Boolean {
    val array = repository.api.fetchUserPlaceholderAssets().result ?: return false

    val assets = LinkedHashMap<String, Any>()
    for (i in 0 until array.length()) {
        val joItem = array.optJSONObject(i) ?: continue
        val asset = BrandKitAssetType.fromString(joItem.optString("type"))?.parse(joItem, true) ?: continue
        val key = (asset as? BrandKitContent)?.placeholder ?: joItem.optString("placeholder").takeIf { it.isNotEmpty() } ?: continue
        assets[key] = (asset as? BrandKitContent)?.asset ?: asset
    }

    Cache.userProfileAssets = assets
    return true
}

/** Saves [params] on the company [companyId] and gives the company as the server stored it. */
internal suspend fun saveCompany(repository: Repository, companyId: String, params: JSONObject): NetworkResponse<Company> {
    val response = repository.request<JSONObject>(
        "brand/companies/$companyId", params.toRequestBody(), AppConfig.businessApiUrl, MethodType.PUT,
        parseErrorResponse = true
    )
    val result = response.result
    if (!response.success || result == null)
        return NetworkResponse.Error(result?.toString(), response.status)

    return try {
        NetworkResponse.Success(Company(result))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        logThrowable(6, e)
        NetworkResponse.Error(result.toString(), response.status)
    }
}
