/*
 * Refreshes cached template lists for a company's saved format sections, fetching only those whose
 * cache entry is missing, stale or forced stale by formatsChanged. Each section gets a data key
 * and a resolved endpoint. Business API endpoints are collected and sent together in one batch
 * call. Other endpoints are fetched one by one in coroutines launched in the receiver scope. Max
 * ages read during the scan are kept, so a batch result is stored only if its max age is
 * unchanged.
 */
package com.dorderio.app.model

import com.dorderio.app.AppConfig
import com.dorderio.app.Screen
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.utilities.isUsageTracked
import com.dorderio.core.base.AppHooks
import com.dorderio.core.util.normalizedTitle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray

private val FormatSection.isCustomOrUnsaved: Boolean
    get() = stringId == "CUSTOM_FORMATS" || formatId == 0L

suspend fun CoroutineScope.fetchAllFormatsTemplates(formatsRepository: FormatsRepository, companyId: String, differentDomain: String?, formatsChanged: Boolean) {
    val sections = formatsRepository.loadFormats(companyId).toMutableList()
    sections.removeAll { it.isCustomOrUnsaved } // Skip custom and unsaved sections

    // mutableMapOf keeps insertion order, so the keys and values lists built later line up by
    // index.
    val requests = mutableMapOf<String, Triple<String, MethodType, Unit>>()
    val maxAges = mutableMapOf<String, Long?>()
    val cacheMap = AppHooks.recyclerCache

    for (section in sections) {
        // Null when a section has no default format or more than one, which switches to the
        // section-wide key and the campaigns endpoint.
        val defaultFormat = section.formats.singleOrNull { it.isDefault }

        // For company 42 and default format stringId A4 the key ends in _42_A4; without a default
        // format, section S1 gives _42_S1_ALL_FORMATS.
        val dataKey = "${normalizedTitle(Screen.TEMPLATES.name)}_${companyId}_${defaultFormat?.stringId ?: "${section.stringId}_ALL_FORMATS"}"
        val domain = differentDomain ?: companyId

        val templatesEndpointAndBaseUrl =
            if (defaultFormat != null)
                formatsRepository.versionedEndpointsRepository.resolveEndpoint("brand/companies/%1\$s/formats/%2\$s/templates?consume".format(domain, defaultFormat.formatId), "=true&limit=30&first=0")
            else
                formatsRepository.versionedEndpointsRepository.resolveEndpoint("brand/companies/%1\$s/campaigns/%2\$s/templates?consume".format(domain, section.formatId), "=true&limit=30&first=0")

        val (templatesEndpoint, templatesBaseUrl) = templatesEndpointAndBaseUrl

        val maxAge = cacheMap?.getMaxAge(dataKey)?.also { maxAges[dataKey] = it }

        // With cache age 1000 and max age 500 the entry stays valid until the clock passes 1500; a
        // null max age counts as 0.
        val isCacheValid = !formatsChanged &&
                Cache.formatsByKey.containsKey(dataKey) &&
                if (templatesBaseUrl == AppConfig.staticUrl)
                    // The version in the endpoint must match the stored max age
                    templatesEndpoint.substringAfter('?').toLong() == (maxAge ?: 0L)
                else
                    // Otherwise, check the timestamp in the recycler cache
                    cacheMap != null && System.currentTimeMillis() < cacheMap.getCacheAge(dataKey) + (maxAge ?: 0L)

        if (!isCacheValid) {
            if (templatesBaseUrl == AppConfig.businessApiUrl) {
                requests[dataKey] = Triple(templatesEndpoint, MethodType.GET, Unit)
            } else if (defaultFormat != null || section.formats.isNotEmpty())
                // Launched on the io dispatcher and not awaited, so these stores may finish after
                // this function returns.
                launch(formatsRepository.dispatchers.io) {
                    val customType = if (allowedTypes.contains(JSONArray::class)) null else FetchTemplatesJsonArrayToken()
                    val result = formatsRepository.api.sendRequest(JSONArray::class, customType, templatesEndpoint, null, templatesBaseUrl, true, MethodType.GET, false, false, false, false, null, null, formatsRepository.dispatchers.io)
                    formatsRepository.storeTemplatesResponse(dataKey, templatesEndpoint, templatesBaseUrl, companyId, result)
                }
        }
    }

    if (requests.isNotEmpty()) {
        val keys = requests.keys.toList()
        val singleRequests = requests.values.toList()

        val customType = if (allowedTypes.contains(JSONArray::class)) null else FetchAllJsonArrayToken()
        val (resultsByRequest, resultOfBatchRequest) = formatsRepository.api.sendBatch(JSONArray::class, customType, singleRequests, isUsageTracked(), false, false, AppConfig.businessApiUrl, formatsRepository.dispatchers.io)

        // Any status other than 207 ends the function without storing any batch result.
        resultOfBatchRequest.takeIf { it.status == 207 } ?: return

        // Results are matched to keys by position, so they must arrive in request order.
        for ((i, r) in resultsByRequest.withIndex()) {
            val dataKey = keys[i]
            val templatesEndpoint = singleRequests[i].first
            val templatesBaseUrl = AppConfig.businessApiUrl

            // A key with no entry in maxAges yields null, so it matches only a max age that is
            // still null.
            val maxAge = cacheMap?.getMaxAge(dataKey)

            // Responses are only stored while the cached max age is unchanged
            if (maxAge == maxAges[dataKey]) {
                formatsRepository.storeTemplatesResponse(dataKey, templatesEndpoint, templatesBaseUrl, companyId, r)
            }
        }
    }
}
