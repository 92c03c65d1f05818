/*
 * Turns a template API response into a cached, filtered RestrictedTemplate list and pagination
 * state, both keyed by dataKey. Defaults are applied to the array first. Gson then parses it, and
 * if a duplicate-key error occurs it retries through an untyped parse and reserialization. Drafts
 * and page-less templates are dropped before caching. Pagination then records the raw item count,
 * whether more pages may follow, and a last-update timestamp.
 */
package com.dorderio.app.model

import com.dorderio.app.AppConfig
import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.base.gson
import com.dorderio.core.util.error
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.toJson
import com.google.gson.JsonSyntaxException
import org.json.JSONArray
import java.util.concurrent.CancellationException

suspend fun FormatsRepository.storeTemplatesResponse(response: ApiResponse<JSONArray>, companyId: String, dataKey: String,
                                                     env: String, endpoint: String) {
    // A null result becomes an empty array, so a successful empty response caches an empty list
    // with itemCount 0 and morePages false.
    val array = response.result ?: JSONArray()

    // A non-null result is processed even with an error status. A null result with status 300 or
    // above changes neither the cache nor the pagination.
    if (response.result != null || response.status < 300) {
        RestrictedTemplate.applyTemplateDefaults(array, companyId)

        val jsonString = array.toString()
        val type = FormatsRepositoryStoreTemplatesListToken().type

        val formats = jsonString.runCatching {
            gson.fromJson<List<RestrictedTemplate>>(this, type)
        }.getOrElse { tr ->
            if (tr is CancellationException) throw tr
            if (tr is JsonSyntaxException && tr.message?.contains("duplicate key") == true) {
                ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", tr)

                jsonString.runCatching {
                    // The JSON is parsed into an untyped tree and serialized back, and that
                    // rebuilt string is parsed again. A null tree gives null formats.
                    gson.fromJson<Any>(this, FormatsRepositoryStoreTemplatesObjectToken().type)?.let {
                        gson.fromJson<List<RestrictedTemplate>>(it.toJson(), type)
                    }
                }.getOrElse { retryError ->
                    if (retryError is CancellationException) throw retryError
                    // If the retry also fails, formats becomes null and the existing cache entry
                    // for dataKey is left as it was.
                    error(Exception("$type cannot be deserialized from $jsonString", retryError))
                    null
                }
            } else {
                error(Exception("$type cannot be deserialized from $jsonString", tr))
                null
            }
        }?.filterTo(ArrayList()) { !it.isDraft && it.pages.isNotEmpty() }

        if (formats != null)
            Cache.formatsByKey[dataKey] = formats

        getPaginationData(dataKey).apply {
            // This counts raw entries, including ones the filter dropped, so it can exceed the
            // cached list size.
            itemCount = array.length()
            morePages = when {
                env == AppConfig.staticUrl -> false
                // A batch of fewer than 30 is taken as the last: 29 entries gives false, 30 gives
                // true.
                array.length() < 30 -> false
                else -> true
            }
            lastUpdate = when {
                // Static endpoints carry their timestamp before the query string
                env == AppConfig.staticUrl -> try {
                    // For example, "12345?v=2" yields 12345. A non-numeric prefix is logged and
                    // falls back to 0.
                    endpoint.substringBefore('?').toLong()
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    logThrowable(5, t)
                    null
                } ?: 0L
                else -> System.currentTimeMillis()
            }
        }
    }
}
