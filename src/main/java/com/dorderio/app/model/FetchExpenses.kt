package com.dorderio.app.model

import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.model.LegacySuccessChangedCallback
import com.dorderio.app.utilities.mapJsonArrayTo
import com.dorderio.core.util.unionOf
import org.json.JSONArray
import org.json.JSONObject

/** Refreshes the cached brand template purchase ids; fails when there is no result and the status is not 204. */
suspend fun fetchExpenses(response: ApiResult<JSONArray>): LegacySuccessChangedCallback {
    // A 204 with no body still counts as success and goes on to rewrite the cache.
    if (response.result == null && response.status != 204) {
        return LegacySuccessChangedCallback(false, false)
    }
    // Snapshot taken before clearing, so the change check can compare old and new ids.
    val oldIds = Cache.idList.toList()
    Cache.idList.clear()
    val expenseIds = mutableListOf<Long>()
    // Only brand template purchases contribute ids; other entries map to null and are left out.
    response.result.mapJsonArrayTo(expenseIds, ::brandTemplatePurchaseId)
    // -1 stands in for an empty result
    if (expenseIds.isEmpty()) expenseIds.add(-1L)
    Cache.idList.addAll(expenseIds)
    // The result is marked as changed only when the old and new ids differ.
    val changed = oldIds.toSet() != Cache.idList.toSet()

    return LegacySuccessChangedCallback(true, changed)
}

private fun brandTemplatePurchaseId(json: JSONObject): Long? =
    if (json.optString("purchase_type") == "brand_template")
        json.getLong("purchase_id")
    else
        null
