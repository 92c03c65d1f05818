/*
 * Passes the restrictions array to the activity. It then parses the background type's restrictions
 * into elementRestrictions. A 204 status stores an empty array, while any other empty result
 * stores nothing. In every case a background key exists afterwards, so readers of
 * elementRestrictions never meet a missing background entry.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementType
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.emptyJsonObject
import com.dorderio.core.util.logException
import com.dorderio.core.util.serializedName
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Stores the loaded element restrictions and makes sure the background has an entry.
 */
internal class ElementRestrictionsLoader(private val response: ApiResponse<JSONArray>, private val activity: DesignEditorActivity) {
    suspend fun call() {
        val array = response.result
        if (array != null) {
            activity.storeRestrictions(array)
            // Only entries whose element_id matches the background's serialized name are parsed,
            // and all other entries are skipped by this loop.
            repeat(array.length()) { i ->
                array.optJSONObject(i)?.let { element ->
                    val elementTypeName = element.optString("element_id")
                    if (elementTypeName == ElementType.background.serializedName) {
                        try {
                            // The restrictions field holds a JSON string. A missing field defaults
                            // to "{}", and a later background entry overwrites an earlier one.
                            activity.elementRestrictions.put(elementTypeName, JSONObject(element.optString("restrictions", "{}")))
                        } catch (e: Throwable) {
                            // Cancellation is rethrown so the coroutine still stops. Any other
                            // parse failure is logged and the entry is skipped.
                            if (e is CancellationException) throw e
                            logException(6, e)
                        }
                    }
                }
            }
        } else if (response.status == 204)
            activity.storeRestrictions(JSONArray())

        // Falls back to an empty object when no background entry parsed successfully.
        if (!activity.elementRestrictions.has(ElementType.background.serializedName))
            activity.elementRestrictions.put(ElementType.background.serializedName, emptyJsonObject())
    }
}
