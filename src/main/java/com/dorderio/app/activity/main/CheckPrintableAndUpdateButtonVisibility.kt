/*
 * Fetches the current design's printable flag from the business API, stores it on the project,
 * refreshes the project caches and then updates button visibility.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Config
import com.dorderio.app.model.updateProjectInCaches
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.isOfflineMode
import org.json.JSONObject

suspend fun DesignEditorActivity.checkPrintableAndUpdateButtonVisibility() {
repository.run {
val project = currentProject!!
val url = "brand/designs/${project.designId}"
val baseUrl = Config.businessApiUrl
// The request is flagged local when the base URL equals one of the static or storage URLs, or
// offline mode is on.
val isLocal = baseUrl.let {
it == "https://static.app.example/assets/" || it == Config.staticUrl || it == Config.s3Url || isOfflineMode
}
val response = request<JSONObject>(url, null, baseUrl, MethodType.GET, isLocal)

// Nothing changes when the response has no result; getBoolean throws if the is_printable key is
// missing.
response.result?.let {
currentProject!!.setPrintable(it.getBoolean("is_printable"))
updateProjectInCaches(this@checkPrintableAndUpdateButtonVisibility, currentProject!!)
updateButtonVisibility()
}
}
}
