/*
 * Builds a search URL from a query, paging values and filter sets, sends it as a GET to the
 * business API, and turns the answer into a JSONArray. An empty array means nothing was found,
 * while null means the request failed.
 */
package com.dorderio.app.network

import com.dorderio.app.AppConfig
import com.dorderio.app.utilities.credentialsDisabled
import com.dorderio.core.util.error
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import java.net.URLEncoder

/**
 * Builds the search endpoint with all filters as query parameters and fetches the matching results.
 * A single value is sent as a plain parameter, several values as an array parameter.
 */
internal suspend fun Repository.search(
    currentType: String,
    searchQuery: String,
    lastPage: Int,
    limit: Int,
    currentProviders: Set<String>,
    currentCosts: Set<String>,
    currentCollections: Set<String>,
    currentOrientations: Set<String>
): JSONArray? {
    val endpoint = buildString {
        append(currentType)
        append("?search=")
        // Only the search text is URL-encoded; the type, page, size and filter values are appended
        // as they are.
        append(URLEncoder.encode(searchQuery, "utf-8"))
        append("&page=")
        append(lastPage)
        append("&size=")
        append(limit)

        // singleOrNull is null both for an empty set and for several values, so an empty set falls
        // through to a loop that adds nothing; {"a","b"} gives &provider[]=a&provider[]=b, while
        // {"a"} gives &provider=a.
        currentProviders.singleOrNull().let { singleProvider ->
            if (singleProvider != null) {
                append("&provider=")
                append(singleProvider)
            } else {
                for (p in currentProviders) {
                    append("&provider[]=")
                    append(p)
                }
            }
        }

        currentCosts.singleOrNull().let { singleModel ->
            if (singleModel != null) {
                append("&model=")
                append(singleModel)
            } else {
                for (m in currentCosts) {
                    append("&model[]=")
                    append(m)
                }
            }
        }

        currentCollections.singleOrNull().let { singleCollection ->
            if (singleCollection != null) {
                append("&collection=")
                append(singleCollection)
            } else {
                for (c in currentCollections) {
                    append("&collection[]=")
                    append(c)
                }
            }
        }

        // Only one orientation is ever sent; when the set holds several, the one chosen depends on
        // the set's iteration order.
        currentOrientations.firstOrNull().let { orientation ->
            if (orientation != null) {
                append("&orientation=")
                append(orientation)
            }
        }
    }

    val env = AppConfig.businessApiUrl
    val response = api.sendRequest(
        type = Any::class,
        typeToken = if (Any::class in allowedTypes) null else object : TypeToken<Any>() {},
        endpoint = endpoint,
        params = null,
        env = env,
        doNotAppendCredentials = env == "https://static.example/assets/" || env == AppConfig.staticUrl ||
            env == AppConfig.s3Url || credentialsDisabled(),
        method = MethodType.GET,
        parseErrorResponse = true,
        ignore403 = false,
        doubleTimeouts = false,
        grabRedirectUrl = false,
        cookies = null,
        additionalHeaders = null,
        dispatcher = null,
    )

    // A 412 is reported through error with the endpoint and raw result.
    if (response.status == 412)
        error(Exception("Unexpected result for $endpoint: ${response.result}"))

    // A non-array result becomes an empty array for statuses below 300 and for 404 or 412, so 404
    // gives [] and 500 gives null.
    return response.result as? JSONArray ?: if (response.status < 300 || response.status in arrayOf(404, 412)) {
        JSONArray()
    } else {
        null
    }
}
