/*
 * Writes the version text and API details into an optional preference's title.
 */
package com.dorderio.app.activity.main

import androidx.preference.Preference
import com.dorderio.app.network.ApiResult
import org.json.JSONObject

internal fun setApiVersionTitle(
    versionCode: Preference?,
    versionAndEnvironment: String,
    apiResult: ApiResult<JSONObject>
) {
    // A missing version shows "failed"; a missing hash shows the status instead.
    versionCode?.title = """${versionAndEnvironment}
API version: ${apiResult.result?.opt("version")?.toString() ?: "failed"} (${apiResult.result?.opt("hash")?.toString() ?: apiResult.status}${")"}"""
}
