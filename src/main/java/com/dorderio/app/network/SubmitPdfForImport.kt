/*
 * Continues a PDF import once the server answers the project-creation request. A reply carrying an
 * encoded id marks the project as created without opening. It then either records the project id
 * and submits the import directly, or first patches the project's name and folder and passes the
 * patch reply to PdfImportFollowUp along with both the confirmed and requested values. A reply
 * without an id is tracked in analytics as a failure and shown with a retry.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.AppConfig
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.newJsonObject
import com.dorderio.app.utilities.toJsonRequestBody
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.putBoolean2
import com.dorderio.core.util.optStringOrNull
import org.json.JSONObject

/**
 * Handles the response to project creation. If the server kept the requested name and folder the import goes on,
 * otherwise the project is patched with them first.
 */
internal suspend fun PdfImportService.submitPdfForImportResult(
    response: ApiResult<JSONObject>, name: String, folderId: Long, prefs: SharedPreferences,
    url: String, userId: String, userToken: String, userHash: String, pageCount: Int,
    format: LayoutFormat, presentFonts: List<String>, unsafeFonts: List<String?>,
    retryIntent: Intent,
) {
    val result = response.result
    // A null result, or one without encoded_id, counts as a failure whatever the status.
    if (result != null && result.has("encoded_id")) {
        val designId = result.getString("encoded_id")

        userPrefs.putBoolean2("userPrefsKeyProjectCreatedWithoutOpening_" + designId, true)

        val confirmedName = result.optStringOrNull("name")
        // A missing folder reads as 0, so a request with folderId 0 matches a reply with no
        // folder: name "Card", folderId 0 and reply {name:"Card"} go straight to import.
        val confirmedFolderId = result.optLong("folder", 0L)
        if (confirmedName == name && confirmedFolderId == folderId) {
            rememberProjectIdFor(prefs, designId, url)
            submitImportRequest(
                designId, prefs, userId, userToken, userHash, name, url, pageCount, format.key!!,
                presentFonts, unsafeFonts, retryIntent
            )
        } else {
            val body = newJsonObject().put("name", name).let {
                // Folder 0 is left out of the patch body, so only the name is sent.
                if (folderId != 0L) it.put("folder", folderId) else it
            }
            val mT = "brand/companies/%1\$s/designs/%2\$s".format(companyId, designId)
            scope.FirestarterK<JSONObject>(
                AppConfig.businessApiUrl, mT, MethodType.PATCH, body.toJsonRequestBody(),
                false, true
            ) { patched ->
                PdfImportFollowUp(
                    this@submitPdfForImportResult, prefs, designId, url, userId, userToken, userHash,
                    name, pageCount, format, presentFonts, unsafeFonts, retryIntent,
                    confirmedName, response, confirmedFolderId, folderId
                )(patched)
            }
        }
    } else {
        // Connection errors get one fixed label; other failures embed the status's string form
        // after create_project_http_.
        Analytics.track("Edit PDF fail", mapOf(
            "error" to if (response.status.isConnectionError) {
                "create_project_connection_error"
            } else {
                "create_project_http_${response.status}"
            }
        ))
        showFailure(
            retryIntent, url, getStringWithArgs(R.string.failed_to_import_s, name)
        )
    }
}
