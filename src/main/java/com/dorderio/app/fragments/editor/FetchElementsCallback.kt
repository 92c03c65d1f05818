/*
 * Builds a result handler that passes the JSON payload to the callback only while the picker's
 * category still matches the requested one.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.network.ApiResult
import org.json.JSONObject

internal fun fetchElementsCallback(category: String, picker: ElementPicker, callback: (JSONObject?) -> Unit): suspend (ApiResult<JSONObject>) -> Unit = { result: ApiResult<JSONObject> ->
    if (category == picker.category)
        callback(result.result)
}
