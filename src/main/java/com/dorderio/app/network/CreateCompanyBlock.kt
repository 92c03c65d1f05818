/*
 * POSTs a new company to brand/companies and builds a Company from the JSON reply. Unless the
 * parent id equals the literal "dorderio", the reply is also stored, added to the companies JSON
 * saved in prefs, and announced with a BusEvent on the UI dispatcher. The caller gets Success with
 * the company, or Fail with the status and reply.
 */
package com.dorderio.app.network

import com.dorderio.app.AppConfig
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Company
import com.dorderio.app.network.model.ApiResult
import com.dorderio.app.utilities.saveCompanies
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.useStaticHost
import com.dorderio.core.base.prefs
import com.dorderio.core.util.uiDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

suspend fun Repository.createCompanyBlock(
    joParams: JSONObject,
    parentCompanyId: String
): ApiResult<Company, JSONObject> {
    // This changes the caller's joParams object by adding parent_companies as a one-element array.
    joParams.put("parent_companies", JSONArray().put(parentCompanyId))
    val body = joParams.toRequestBody()
    val baseUrl = AppConfig.baseUrl
    // Set when the request goes to the static assets host or one of the alternate hosts
    val staticHost = baseUrl == "https://static.cdn.example/assets/" ||
        baseUrl == AppConfig.staticUrl ||
        baseUrl == AppConfig.s3Url ||
        useStaticHost()
    val r = api.sendRequest(
        JSONObject::class,
        if (JSONObject::class in allowedTypes) null else CompanyJsonTypeToken(),
        "brand/companies",
        body,
        baseUrl,
        staticHost,
        MethodType.POST,
        true, false, false, false,
        null, null, null
    )
    val result = r.result

    // Success needs both a non-null reply and r.success. Otherwise Fail carries the status and the
    // reply, which may be null.
    return if (result != null && r.success) {
        try {
            val company = Company(result)

            // For this parent, the function skips local storage and the change notification.
            if (parentCompanyId == "dorderio")
                ApiResult.Success(company)
            else {
                company.store(result)

                // parent_companies is removed only after company.store, so store still sees the
                // field, but the saved list entry does not.
                result.remove("parent_companies")

                // When nothing is saved yet, the list starts empty, so the first company is saved
                // as a one-element array.
                val companies = prefs().getString("prefsKeyCompaniesJsonString", null)
                    ?.let { json -> JSONArray(json) }
                    ?: JSONArray()

                companies.put(result)
                saveCompanies(companies)

                withContext(uiDispatcher) {
                    BusEvent("cmdNotifyCompaniesChanged").send()
                }

                ApiResult.Success(company)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Any other error from parsing, storing or notifying gives Fail, but steps that
            // finished before the error stay done.
            ApiResult.Fail<Company, JSONObject>(r.status, result)
        }
    } else
        ApiResult.Fail(r.status, result)
}
