/*
 * Keeps an in-memory map from endpoint names to versioned static resource paths, and uses it to
 * choose whether a request goes to the static host or the business API. The map is filled in two
 * ways: from per-company JSON cache files through update, and from a server version listing
 * through fetchApiVersions. fetchApiVersions turns each listed entry into "key?version" and passes
 * the result to mergeEndpoints, which updates the map and, when anything differed, rewrites that
 * company's cache file in the background. Mutexes are kept per company and created lazily under a
 * guard lock; they serialize fetches and cache-file access for the same company.
 */
package com.dorderio.app.model

import app.dispatch.CoroutineDispatchers
import app.dispatch.InternalScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiService
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.request
import com.dorderio.app.network.model.LegacySuccessChangedCallback
import com.dorderio.app.network.sendRequest
import com.dorderio.app.utilities.bypassesDomainRestrictions
import com.dorderio.app.utilities.canSeeActions
import com.dorderio.app.utilities.isDefaultCompany
import com.dorderio.app.utilities.isFirstPartyDomain
import com.dorderio.app.utilities.isProduction
import com.dorderio.app.utilities.jsonBody
import com.dorderio.app.utilities.userCompanyId
import com.dorderio.core.base.filesDir
import com.dorderio.core.base.gson
import com.dorderio.core.util.error
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.toJson
import com.dorderio.core.util.warn
import com.dorderio.core.util.withContextSafely
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.CacheControl
import org.json.JSONObject

@Singleton
class VersionedEndpointsRepository @Inject constructor(
    @InternalScope private val internalScope: CoroutineScope,
    @Named("Dispatchers") private val dispatchers: CoroutineDispatchers,
    internal val api: ApiService,
) {

    private class ObjectTypeToken: TypeToken<Any>()
    private class StringMapTypeToken: TypeToken<Map<String, String>>()

    /**
     * Guards only the map of per-company mutexes, so fetches for different companies can run at
     * the same time; mutexes are never removed once created.
     */
    private val apiVersionsLock = Mutex()
    private val apiVersionsMutexes = HashMap<String, Mutex>()

    /**
     * Same scheme for cache files: update and the background write in mergeEndpoints share one
     * mutex per company, so a read and a write of the same file never interleave.
     */
    private val updateLock = Mutex()
    private val updateMutexes = HashMap<String, Mutex>()

    /**
     * Concurrent because update, mergeEndpoints and the resolve calls run on different coroutines;
     * entries are only added or overwritten, never removed.
     */
    private val endpoints = ConcurrentHashMap<String, String>()

    /**
     * Tries the bare name, then the "api/" form, and returns the path with its base URL. For
     * example, if the map holds "api/menu" -> "menu.json?3", resolveEndpoint("menu") gives
     * ("menu.json?3", staticUrl); with no entry, it gives ("menu" + suffixIfNotFound,
     * businessApiUrl).
     */
    fun resolveEndpoint(forEndpoint: String, suffixIfNotFound: String = ""): Pair<String, String> {
        val remoteResource = endpoints[forEndpoint]
            ?: endpoints["api/$forEndpoint"]

        return if (remoteResource != null)
            remoteResource to AppConfig.staticUrl
        else
            forEndpoint + suffixIfNotFound to AppConfig.businessApiUrl
    }

    fun resolve(forEndpoint: String, suffixIfNotFound: String = ""): Pair<String, String> =
        resolveEndpoint(forEndpoint, suffixIfNotFound)

    /**
     * Fetches the versions of API endpoints for the given company and merges them into the known endpoints.
     */
    suspend fun fetchApiVersions(companyId: String, companyDomain: String?): LegacySuccessChangedCallback = withContextSafely(dispatchers.io) {
        // The guard lock is held just long enough to get the company's mutex, which then covers
        // the whole request. If withContextSafely yields null, the caller gets success and changed
        // both false.
        apiVersionsLock.withLock { apiVersionsMutexes.getOrPut(companyId) { Mutex() } }.withLock {
            // The company domain, when given, is used in the path instead of the id.
            val apiVersionsEndpoint = "api/brand/companies/%s/version".format(companyDomain ?: companyId)

            val url = AppConfig.staticUrl
            val sendRequest = url == "https://static.example/assets/" || url == AppConfig.staticUrl ||
                url == AppConfig.s3Url || isProduction

            // FORCE_NETWORK skips the HTTP cache so a stale listing is never reused. Each
            // top-level key must hold an object with "key" and "version"; for example,
            // {"menu":{"key":"menu.json","version":3}} becomes "menu" -> "menu.json?3".
            val response = api.request<JSONObject>(
                apiVersionsEndpoint,
                null,
                url,
                sendRequest,
                MethodType.GET,
                false,
                true,
                false,
                false,
                { cacheControl(CacheControl.FORCE_NETWORK) }
            )

            // A 403 still counts as success for companies other than "dorderio" and "1" unless the
            // user both bypasses domain restrictions and can see actions.
            return@withLock LegacySuccessChangedCallback(
                success = response.result != null
                    || response.status == HttpURLConnection.HTTP_FORBIDDEN && companyId != "dorderio" && companyId != "1" &&
                        (!bypassesDomainRestrictions || !canSeeActions),

                changed = response.result?.let { json ->
                    mergeEndpoints(companyId, json.keys().asSequence().associateWith { key -> json.getJSONObject(key).let { obj ->
                        "${obj.getString("key")}?${obj.getInt("version")}"
                    } })
                } == true
            )
        }
    } ?: LegacySuccessChangedCallback(false, false)

    /**
     * Cache files are read only while the map is empty, so later calls return the live map without
     * touching disk.
     */
    suspend fun getAll(): Map<String, String> = withContext(dispatchers.io) {
        if (endpoints.isEmpty()) {
            try {
                // The user's company is loaded first, then "dorderio"; putAll overwrites, so for a
                // name found in both, the "dorderio" value wins.
                update(userCompanyId)
                if (canSeeActions)
                    update("dorderio")
            } catch (e: CancellationException) {
                throw e
            } catch (ignore: Throwable) {
            }
        }

        endpoints
    }

    /**
     * First-party builds without the bypass, and the default company, share one "dorderio" file;
     * the environment suffix keeps caches from different environments apart.
     */
    private fun getCacheFile(companyId: String) = File(filesDir, "version_endpoints_${
        if (isFirstPartyDomain && !bypassesDomainRestrictions || isDefaultCompany(companyId))
            "dorderio"
        else companyId
    }${Cache.environmentSuffix}.json")

    /**
     * Asks the server to render the image of page [pageId] ([page], 1-based) of the design
     * [encodedProjectId] again. Returns the page's new thumbnail URL ("" when the answer names
     * none), or null when the request failed.
     */
    suspend fun generateImageOnTheFly(encodedProjectId: String, page: Int, pageId: Long): String? {
        val response = Dorderio.repository.sendRequest<JSONObject>(
            endpoint = AppConfig.BUSINESS_PIN_THUMBNAIL_PATH.format(pageId),
            params = jsonBody(JSONObject().put("design", encodedProjectId).put("page", page)),
            env = AppConfig.businessApiUrl,
            method = MethodType.POST
        )
        return response.result?.let { it.optString("thumbnail").ifEmpty { it.optString("url") } }
    }

    /**
     * Checks the same two keys as resolveEndpoint, so it is true exactly when resolveEndpoint
     * would return the static URL.
     */
    fun hasEndpoint(forEndpoint: String): Boolean =
        endpoints.containsKey(forEndpoint) || endpoints.containsKey("api/$forEndpoint")

    /**
     * Default companies return at once without reading anything; a missing cache file leaves the
     * map unchanged.
     */
    suspend fun update(companyId: String) {
        try {
            if (isDefaultCompany(companyId))
                return

            updateLock.withLock { updateMutexes.getOrPut(companyId) { Mutex() } }.withLock {
                val cacheFile = getCacheFile(companyId)

                if (cacheFile.exists()) {
                    val cachedJson = cacheFile.readText()
                    val mapType: TypeToken<*> = StringMapTypeToken()

                    val data: Map<String, String>? = try {
                        gson.fromJson(cachedJson, mapType.type)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        val msg = t.message

                        // A map parse that fails on a duplicate key is retried by parsing into a
                        // generic object, re-serializing it and parsing that as a map; any other
                        // failure is logged and yields null.
                        if (t is JsonSyntaxException && msg != null && "duplicate key" in msg) {
                            warn(Exception("Duplicate JSON key, falling back to remove duplicates and retry", t))

                            try {
                                val textObject: Any? = gson.fromJson(cachedJson, ObjectTypeToken())
                                if (textObject != null) gson.fromJson(textObject.toJson(), mapType.type) else null
                            } catch (e: CancellationException) {
                                throw e
                            } catch (retryError: Throwable) {
                                error(Exception("${mapType.type} cannot be deserialized from $cachedJson", retryError))
                                null
                            }
                        } else {
                            error(Exception("${mapType.type} cannot be deserialized from $cachedJson", t))
                            null
                        }
                    }

                    // Null, from a failed parse, leaves the map as it was.
                    data?.let(endpoints::putAll)
                }
            }
        } catch (e: CancellationException) {
            // Apart from cancellation, file and parse errors end here, so callers of update never
            // see them.
            throw e
        } catch (_: Throwable) {
        }
    }

    /**
     * changed is true when any incoming name is new or has a different value. For example,
     * "menu.json?3" replaced by "menu.json?4" gives true; empty data gives false and no write.
     */
    fun mergeEndpoints(companyId: String, data: Map<String, String>): Boolean {
        val changed = data.any { (api, key) -> endpoints[api] != key }
        endpoints.putAll(data)

        // The map is already updated at this point; only data is written, so the company's file
        // holds its latest fetched listing.
        if (changed) {
            // Persist the new versions in the background
            internalScope.launchSafely(block = {
                updateLock.withLock { updateMutexes.getOrPut(companyId) { Mutex() } }.withLock {
                    val cacheFile = getCacheFile(companyId)
                    cacheFile.writeText(gson.toJson(data, StringMapTypeToken().type))
                }
            })
        }

        return changed
    }
}
