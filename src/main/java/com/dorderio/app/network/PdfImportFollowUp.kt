/*
 * Handles the response of a follow-up request made after a PDF project was created, then either
 * continues the import or reports why it stopped. On status 200 it records the project id against
 * the PDF URL and hands every stored parameter to submitImportRequest. On any other status it
 * works out, from the stored name and folder values and the creation response, which correction
 * had been attempted. It then logs that cause, sends one analytics event and shows a failure that
 * carries the retry intent.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.utilities.Analytics
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.error
import com.dorderio.core.util.warn
import org.json.JSONObject

internal class PdfImportFollowUp(
    private val service: PdfImportService,
    private val prefs: SharedPreferences,
    private val projectId: String,
    private val url: String,
    private val userId: String,
    private val userToken: String,
    private val userHash: String,
    private val name: String,
    private val pageCount: Int,
    private val format: LayoutFormat,
    private val presentFonts: List<String>,
    private val unsafeFonts: List<String?>,
    private val retryIntent: Intent,
    private val nameAfterCreation: String?,
    private val creationResult: ApiResult<JSONObject>,
    private val folderIdAfterCreation: Long,
    private val folderId: Long
) : ((ApiResult<JSONObject>) -> Unit) {
    /**
     * A non-200 status, including a connection error, never submits the import.
     */
    override fun invoke(result: ApiResult<JSONObject>) {
        if (result.status == 200) {
            service.rememberProjectIdFor(prefs, projectId, url)
            service.submitImportRequest(projectId, prefs, userId, userToken, userHash, name, url, pageCount, format.formatKey()!!, presentFonts, unsafeFonts, retryIntent)
        } else {
            // True only when a name came back and differs; a null nameAfterCreation gives false
            // here.
            val hasFoundNonMatch = nameAfterCreation != null && nameAfterCreation != name

            val errorDescription = when {
                hasFoundNonMatch -> {
                    "Failed to import PDF because the returned 'name' doesn't match the PDF file name and trying to fix the name failed with status ${result.status} - ${result.result}".also {
                        warn("Failed to import PDF because the returned 'name' ($nameAfterCreation) doesn't match the PDF file name ($name) and trying to fix the name failed with status ${result.status} - ${result.result}")
                        // A retryable result gives "fix_name_connection_error"; otherwise the
                        // status is embedded, e.g. 409 gives "fix_name_http_409".
                        Analytics.logEvent("Edit PDF fail", mapOf("error" to if (result.retryable) "fix_name_connection_error" else "fix_name_http_${result.status}"))
                    }
                }
                // Only a null nameAfterCreation reaches this branch while the names differ, e.g.
                // null versus "cards.pdf".
                nameAfterCreation != name -> {
                    "Failed to import PDF because no 'name' was returned and trying to fix the name failed with status ${result.status} - ${result.result}".also {
                        Analytics.logEvent("Edit PDF fail", mapOf("error" to if (result.retryable) "fix_name_connection_error" else "fix_name_http_${result.status}"))
                    }
                }
                // Reached once the name matched, so the failure is put down to the folder; the
                // branch depends on whether the creation response carried a "folder" key.
                creationResult.result?.has("folder") == true -> {
                    "Failed to import PDF because the returned 'folder' doesn't match the PDF folder and trying to fix the folder failed with status ${result.status} - ${result.result}".also {
                        warn("Failed to import PDF because the returned 'folder' ($folderIdAfterCreation) doesn't match the PDF folder ($folderId) and trying to fix the folder failed with status ${result.status} - ${result.result}")
                        Analytics.logEvent("Edit PDF fail", mapOf("error" to if (result.retryable) "fix_folder_connection_error" else "fix_folder_http_${result.status}"))
                    }
                }
                else -> {
                    "Failed to import PDF because no 'folder' was returned and trying to fix the folder failed with status ${result.status} - ${result.result}".also {
                        Analytics.logEvent("Edit PDF fail", mapOf("error" to if (result.retryable) "fix_folder_connection_error" else "fix_folder_http_${result.status}"))
                    }
                }
            }
            // The detailed description goes to error reporting, while the user only sees the
            // localized message with the PDF name.
            error(Exception(errorDescription))
            service.showFailure(
                retryIntent,
                url,
                getStringWithArgs(R.string.failed_to_import_s, name)
            )
        }
    }
}
