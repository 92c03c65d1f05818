/*
 * Produces the list of format sections from one of three sources: the repository's root
 * industries, a campaigns endpoint, or a per-language collections config. The two remote branches
 * both yield a JSONArray. That array is parsed with Gson into FormatSection objects, and a parse
 * that fails on a duplicate key is retried once. Null means no array arrived or parsing failed.
 * Campaign results may then drop hidden sections and be re-pointed at another company. Otherwise
 * each company referenced by a section is fetched.
 */
package com.dorderio.app.model

import android.util.LongSparseArray
import androidx.core.util.isNotEmpty
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.getAllowedTypes
import com.dorderio.app.network.request
import com.dorderio.app.utilities.appLocale
import com.dorderio.app.utilities.canConsumeCompanyCampaigns
import com.dorderio.app.utilities.findCompany
import com.dorderio.app.utilities.getAppName
import com.dorderio.app.utilities.isBusinessApp
import com.dorderio.app.utilities.myCompanyId
import com.dorderio.app.utilities.appLanguageCode
import com.dorderio.app.utilities.shouldConsumeCampaigns
import com.dorderio.core.base.getGson
import com.dorderio.core.util.containsValue
import com.dorderio.core.util.error
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toLowerCaseLocaleIndependent
import com.dorderio.core.util.verbose
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import java.lang.reflect.Type
import java.util.Locale
import java.util.concurrent.CancellationException

class CampaignsDeferredFetcher(
    private val useBusinessCollections: Boolean,
    private val repository: FormatsRepository,
    private val usePredefinedCollections: Boolean,
    private val campaignsApi: Pair<String, String>,
    private val guest: Boolean,
    private val companyId: String,
    private val isCompanyFlow: Boolean,
    private val currentCompanyId: String,
    private val differentDomain: String,
    private val templatesCollectionId: String
) {
    /**
     * Only the business-collections branch returns directly; the other two branches assign a
     * JSONArray or null to campaigns, which then goes through the shared parsing below.
     */
    suspend fun invoke(): List<FormatSection>? {
        val campaigns: JSONArray? = if (useBusinessCollections) {
            return repository.getRootIndustriesAsSections()
        } else if (!usePredefinedCollections) {
            var url = campaignsApi.first
            // Only one consume flag is appended: the global setting wins, and the company check
            // runs only in the company flow. The company check needs a known company with a public
            // parent and campaign consumption allowed.
            if (shouldConsumeCampaigns)
                url += "?consume=true"
            else if (isCompanyFlow) {
                val company = findCompany(companyId.toLong())
                if (company != null && company.hasPublicParent() && canConsumeCompanyCampaigns)
                    url += "?consume=true"
            }

            val appendTrailingSlash = campaignsApi.second
            val rsp = repository.api.request<JSONArray>(
                url,
                env = appendTrailingSlash,
                doNotAppendCredentials = guest || appendTrailingSlash == AppConfig.staticUrl,
                method = MethodType.GET
            )
            // A 204 with no body becomes an empty array, so it parses to an empty list instead of
            // making invoke return null.
            rsp.result ?: if (rsp.status == 204) JSONArray() else null
        } else {
            // The app's own language code is preferred, and the locale language is used when that
            // is null.
            val lang = appLanguageCode() ?: appLocale.language

            var rsp = fetchCollectionsConfig(repository, lang, companyId)

            if (rsp.status == 403) // Fall back to the English config when the localized one is forbidden
                rsp = fetchCollectionsConfig(repository, Locale.ENGLISH.language, companyId)

            val businessApp = isBusinessApp
            var app = getAppName()
            if (businessApp) app = "acmeappsBizc".substring(app.length).toLowerCaseLocaleIndependent()
            // Company id to the id of the collection it showcases
            val showcased = LongSparseArray<Long>()

            val collections = rsp.result
            if (collections != null) {
                // Iterate backwards so that removing an entry doesn't shift the ones still to visit
                for (i in (0 until collections.length()).reversed()) {
                    val collection = collections.optJSONObject(i)
                    val collectionApp = collection?.optJSONArray("apps")?.containsValue(app)

                    // A business app removes collections whose apps array lacks app or is absent
                    // entirely. Other apps remove only when apps exists and lacks app, so a
                    // collection with no apps array is kept.
                    if (if (businessApp) collectionApp != true else collectionApp == false) {
                        if (businessApp && collection != null && collection.has("id")) {
                            try {
                                // Throws when company_id or id is missing or not a number. The
                                // failure is logged, and the collection is still removed below.
                                showcased.put(collection.getLong("company_id"), collection.getLong("id"))
                            } catch (t: Throwable) {
                                if (t is CancellationException) throw t
                                logThrowable(6, t)
                            }
                        }
                        // rsp.result is the same array as collections, so this removes the entry
                        // being visited.
                        rsp.result?.remove(i)
                    }
                }
            }

            // Collections that remain are tagged with the id of a removed collection from the same
            // company. A remaining collection without company_id looks up key 0.
            if (showcased.isNotEmpty()) {
                rsp.result?.let { result ->
                    (0 until result.length()).mapNotNull { result.optJSONObject(it) }.forEach { collection ->
                        showcased[collection.optLong("company_id")]?.let { showcasedId ->
                            collection.put("showcased_id", showcasedId)
                        }
                    }
                }
            }

            rsp.result
        }

        verbose("campaigns: $campaigns")

        // Both a null array and a null response result end here as a null return.
        val json = campaigns?.toString() ?: return null
        val type: Type = object : TypeToken<List<FormatSection>>() {}.type
        val sections: List<FormatSection> = try {
            getGson().fromJson<List<FormatSection>>(json, type)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Only duplicate-key syntax errors get a retry. Any other failure is reported and
            // yields null.
            if (t is JsonSyntaxException && t.message?.contains("duplicate key") == true) {
                ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", t)
                try {
                    // The JSON is parsed into an untyped tree, re-serialized, and parsed again as
                    // the section list. The retry can still fail, and it then yields null.
                    getGson().fromJson(json, object : TypeToken<Any>() {})?.let {
                        getGson().fromJson<List<FormatSection>>(it.toJsonString(), type)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (t1: Throwable) {
                    error(Exception("$type cannot be deserialized from $json", t1))
                    null
                }
            } else {
                error(Exception("$type cannot be deserialized from $json", t))
                null
            }
        } ?: return null

        // The filtering and company re-pointing apply only to campaign data in these four
        // configurations, and the method returns here without fetching companies.
        if (!usePredefinedCollections && (AppConfig.prod || AppConfig.staging || AppConfig.testing || AppConfig.qc)) {
            val filtered = sections.filter { !it.hidden }
            // A non-numeric companyId yields null, which skips the re-pointing below.
            val companyIdValue = try {
                companyId.toLong()
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                logThrowable(5, t)
                null
            }
            // Sections are re-pointed only when the target company is neither the current one nor
            // the user's own.
            if (companyIdValue != null && companyId != currentCompanyId && companyId != myCompanyId.toString()) {
                filtered.forEach {
                    it.companyId = companyIdValue
                    it.domain = differentDomain
                    it.collection = templatesCollectionId
                }
            }
            return filtered
        }

        // Collecting into a LinkedHashSet means each distinct company id is fetched once, in
        // first-seen order.
        sections.mapNotNullTo(LinkedHashSet()) { it.companyId }.forEach { id -> Dorderio.repository.fetchCompany(id) }
        return sections
    }

    companion object {

        /**
         * Always fetches from the network and never attaches credentials. A 403 response is
         * handled by the caller's English fallback.
         */
        private suspend fun fetchCollectionsConfig(
            repository: FormatsRepository,
            lang: String,
            companyId: String
        ): ApiResponse<JSONArray> =
            repository.api.request<JSONArray>(
                "config/collections/$lang.json",
                env = "https://static.acmeapps.example/assets/".replace("static.", "assets.").replace("acmeapps", companyId),
                doNotAppendCredentials = true,
                method = MethodType.GET,
                cookies = { cacheControl(okhttp3.CacheControl.FORCE_NETWORK) }
            )
    }

}
