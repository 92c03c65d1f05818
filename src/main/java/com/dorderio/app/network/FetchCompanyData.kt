/*
 * Loads one company by id and returns it paired with the API result. The placeholder id
 * short-circuits to a local placeholder company and a synthetic 200 result. Otherwise the company
 * JSON is fetched and parsed, with parse failures giving a null company. The three MLS fields are
 * then filled with empty defaults or copied from the current company, and the raw JSON is stored.
 * If customization of the customization company finished between the earlier state and this fetch,
 * cached formats are cleared and refetched in the receiver scope.
 */
package com.dorderio.app.network

import com.dorderio.app.AppConfig
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Company
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.customizationCompanyId
import com.dorderio.app.utilities.placeholderCompany
import com.dorderio.app.utilities.placeholderCompanyId
import com.dorderio.app.utilities.toLogMessage
import com.dorderio.core.util.error
import com.dorderio.core.util.uiDispatcher
import com.dorderio.core.util.warn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException

internal suspend fun CoroutineScope.fetchCompanyData(repo: Repository, id: Long, withPlaceholders: Boolean) =
if (id == placeholderCompanyId())
    placeholderCompany() to ApiResult<JSONObject>(null, HttpURLConnection.HTTP_OK)
else run {
    // Captured before the request so that a change from in progress to done can be detected after
    // parsing.
    val wasCustomizationInProgress = id == customizationCompanyId() && currentCompany()?.customizationInProgress == true
    val url = "brand/companies/$id" + if (withPlaceholders) "?placeholders=true" else ""
    val response = repo.api.request<JSONObject>(url, env = AppConfig.businessApiUrl)
    val company = (response.result as JSONObject?)?.let {
        // Cancellation is rethrown so the coroutine still stops; any other parse failure is
        // swallowed.
        try {
            Company(it)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A 226 status suppresses the broken-company logging, though the company is still
            // null.
            if (response.status != 226) {
                warn(Exception("Broken company: $it", e))
                error(Exception(toLogMessage("Broken company: $it"), e))
            }

            null
        }
    }

    // Placeholder fields must not stay null when placeholders were requested
    if (withPlaceholders && company != null) {
        if (company.mlsSearchTypes == null)
            company.mlsSearchTypes = emptyMap()

        if (company.mlsTitleFields == null)
            company.mlsTitleFields = emptyList()

        if (company.mlsSubtitleFields == null)
            company.mlsSubtitleFields = emptyList()
    }

    // Carry over the placeholder fields of the current company
    if (!withPlaceholders && company != null) {
        val c = currentCompany()
        // Only non-null values from the current company with the same id are copied, so a fetch
        // without placeholders keeps previously loaded MLS fields.
        if (c != null && c.companyId == company.companyId) {
            c.mlsSearchTypes?.let {
                company.mlsSearchTypes = it
            }

            c.mlsTitleFields?.let {
                company.mlsTitleFields = it
            }

            c.mlsSubtitleFields?.let {
                company.mlsSubtitleFields = it
            }
        }
    }

    // Skipped when parsing failed, so nothing is stored for a broken company.
    company?.store(response.result as JSONObject)

    if (wasCustomizationInProgress && company?.customizationInProgress == false) {
        val formatsRepo = repo.formatsRepository
        formatsRepo.clearFormats(invalidateCompanyId = company.companyId)

        // Launched in the caller's scope, so this function returns before the formats are
        // refetched and the UI event is posted.
        launch {
            formatsRepo.fetchFormats(company.companyId.toString())
            withContext(uiDispatcher()) {
                BusEvent("cmdNotifyFormatsChanged").postDelayed()
            }
        }
    }

    // The response is returned even when the company is null.
    company to response
}
