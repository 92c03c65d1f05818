/*
 * Keeps each company's format sections in memory and in per-company JSON files, and fetches them
 * from the server. The fetch entry points take a mutex for each company. They then choose between
 * the versioned endpoints and the campaigns path, request campaigns, formats, sizes and expenses
 * in parallel, and pass the result to storeFormats, which writes the file in the background and
 * updates the memory map. Readers go through loadFormats, which fills formatsByKey from the file
 * (or moves an older preferences copy into one) and links each format to its section. Keys are a
 * company id plus the current environment suffix; lastFormatsKey marks the key loaded last, and
 * only that entry is trusted from memory when shared formats are off.
 */
package com.dorderio.app.model

import android.content.Context
import android.content.SharedPreferences
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.ApiService
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.UserRepository
import com.dorderio.app.network.model.LegacySuccessChangedCallback
import com.dorderio.app.network.request
import com.dorderio.multiplatform.data.core.util.withContextCatching
import com.dorderio.app.utilities.*
import com.dorderio.businesscards.R
import com.dorderio.core.base.*
import com.dorderio.core.util.*
import app.dispatch.CoroutineDispatchers
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

/**
 * Being a singleton, its maps and mutexes hold state for every caller at once, and its background
 * work runs on its own scope rather than the caller's.
 */
@Singleton
class FormatsRepository @Inject constructor(
    @ApplicationContext internal val ctx: Context,
    @Named("Dispatchers") internal val dispatchers: CoroutineDispatchers,
    internal val userRepository: UserRepository,
    internal val versionedEndpointsRepository: VersionedEndpointsRepository,
    internal val sizeRepository: SizeRepository,
    internal val api: ApiService,
    @Named("GeneralSharedPreferences") private val prefs: SharedPreferences
) {
    companion object {
        /** The stored "CUSTOM_FORMATS" section, which is dropped when sections are read. */
        @JvmStatic
        fun isCustomFormats(section: FormatSection): Boolean = section.stringId == "CUSTOM_FORMATS"

        /** A dev section with no formats of its own that borrows those of its company. */
        @JvmStatic
        fun isEmptyWithCompanyId(section: FormatSection): Boolean = section.formats.isEmpty() && section.companyId != null
    }

    /**
     * Background file writes and preference cleanup run here on the IO dispatcher. The
     * SupervisorJob keeps one failed job from cancelling the rest, and nothing here cancels this
     * scope, so it lives as long as the repository.
     */
    private val scope = CoroutineScope(dispatchers.io + SupervisorJob())

    /** Format lists are keyed by company as text: a numeric id, or "dorderio" for the shared ones. */
    private val activeCompanyId: String get() = com.dorderio.app.utilities.activeCompanyId.toString()

    private val isSignedIn: Boolean get() = isSignedIn()

    private val isStandalone: Boolean get() = isStandaloneApp

    /** Builds made for one brand fetch their formats from the versioned endpoints. */
    private val isEnterpriseBuild: Boolean get() = isBrandedBuild

    /** Whether the app's shared formats are listed next to the company's own. */
    private val usesSharedFormats: Boolean get() = !isWhiteLabel

    /** Companies restricted to their own formats. */
    private val isCompanyOnly: Boolean get() = hasBrandRestrictions()

    /** Requests that go out with the app's token instead of the user's. */
    private val forcesAppToken: Boolean get() = credentialsUnavailable()

    /** The user settings the app already holds. */
    private val userSettingKeys: Set<String>
        get() = if (Cache.unitFilter != null) setOf("paper_measure_unit") else emptySet()

    private val unitFilter: UnitFilter? get() = Cache.unitFilter

    /** Whether formats of the dev environment are stored for [id]. */
    private fun hasDevFormats(id: String): Boolean =
        formatsByKey[id + "_dev"]?.isNotEmpty() == true ||
                prefs.contains("prefsKeyFormatsCacheFor_${id}_dev") ||
                getFormatsFile("prefsKeyFormatsCacheFor_${id}_dev").exists()

    /** The companies the sections belong to, each once. */
    private fun List<FormatSection>.toCompanyIds(): List<Long> = mapNotNull { it.companyId }.distinct()

    /** Links each format to the section it is listed in. */
    private fun prepareFormats(sections: List<FormatSection>) {
        // Both sections read from storage and sections fetched as campaigns pass through here, so
        // their formats can reach their section through parent.
        sections.forEach { section ->
            section.formats.forEach { it.parent = section }
        }
    }

    /**
     * The key last read or stored for the active company. When shared formats are off,
     * loadFormats, areFormatSectionsTooOld and getFormatsCompanyIds trust memory only for this
     * key.
     */
    var lastFormatsKey: String? = null
    /**
     * Sections by company id plus environment suffix, kept sorted by their order. This is a
     * concurrent map because the IO and background coroutines read and write it.
     */
    private val formatsByKey: MutableMap<String, List<FormatSection>> = ConcurrentHashMap()
    /**
     * Company ids derived from each key's sections. It is a plain map, and it is emptied together
     * with formatsByKey.
     */
    private val companyIdsByKey = mutableMapOf<String, List<Long>>()
    /**
     * File objects by file name, so each file is created once. clearFormats deletes every file
     * listed here.
     */
    private val formatFilesByKey: MutableMap<String, File> = ConcurrentHashMap()
    /**
     * The last update time for each key, in milliseconds. It is taken from the file's modification
     * time or the stored preference, and areFormatSectionsTooOld compares it with the cache
     * lifetime.
     */
    private val lastModifiedByKey = mutableMapOf<String, Long>()
    /**
     * Guards campaignMutexesByKey, which is a plain HashMap; it is held only long enough to get or
     * create an entry.
     */
    private val formatsMutex = Mutex()
    /**
     * One mutex per company id (used by fetchFormatsTask) or per "companyId#formatId" (used by the
     * single-campaign fetch). Two fetches for the same key run one after the other, while the two
     * kinds of key do not block each other.
     */
    private val campaignMutexesByKey = HashMap<String, Mutex>()
    /**
     * Guards fileMutexesByKey and the file and timestamp bookkeeping in save.
     */
    private val fileMutex = Mutex()
    /**
     * One mutex per key, so two saves of the same key never write its file at the same time.
     */
    private val fileMutexesByKey = HashMap<String, Mutex>()

    /**
     * Memory is cleared right away on the caller's thread. The preference and file cleanup for an
     * invalidated company runs later on the background scope.
     */
    fun clearFormats(invalidateCompanyId: Long? = null, andTemplates: Boolean = false) {
        if (invalidateCompanyId != null) {
            scope.launchCatching {
                // White-label builds skip this because they read their sections only from files
                // (see readFormatsSections).
                if (!isWhiteLabel)
                    prefs.edit()
                        .remove("prefsKeyFormatsCacheFor_$invalidateCompanyId${Cache.environmentSuffix}")
                        .remove("prefsKeyLastFormatsUpdateFor_$invalidateCompanyId${Cache.environmentSuffix}")
                        .apply()

                // Every file handed out so far is deleted, not only the invalidated company's. The
                // map is copied and cleared first, so lookups made during the deletion create
                // fresh entries instead of reusing deleted ones.
                formatFilesByKey.values.toList().also {
                    formatFilesByKey.clear()
                }.forEach {
                    // A failed delete is ignored so the remaining files are still tried.
                    // Cancellation is rethrown so the coroutine still stops.
                    try {
                        it.delete()
                    }
                    catch (e: CancellationException) {
                        throw e
                    }
                    catch (_: Throwable) {}
                }
            }
        }
        companyIdsByKey.clear()
        formatsByKey.clear()
        if (andTemplates) {
            // The template keys must be taken out of cachedItems before the map that lists them is
            // cleared.
            Cache.cachedItems -= Cache.formatsByKey.keys
            Cache.formatsByKey.clear()
        }
    }

    /**
     * Returns the Job launched in the caller's scope on the default dispatcher, so the caller
     * decides how long the template fetch may run.
     */
    fun fetchAllFormatsTemplates(
        scope: CoroutineScope,
        companyId: String,
        differentDomain: String?,
        formatsChanged: Boolean = false
    ): Job = scope.launchCatching(dispatchers.default) {
        fetchAllFormatsTemplatesTask(companyId, differentDomain, formatsChanged)
    }

    internal suspend fun fetchCampaignsFormatsSizesExpenses(
        companyId: String,
        currentCompanyId: String,
        devSuffix: String,
        ifChanged: Boolean,
        fetchAllTemplatesScope: CoroutineScope?,
        differentDomain: String? = null,
        templatesCollectionId: String? = null
    ): LegacySuccessChangedCallback {
        // A null result, whether from the task or from withContextCatching, becomes a failure with
        // no change.
        return withContextCatching(dispatchers.io) {
            fetchCampaignsFormatsSizesExpensesTask(
                companyId,
                ifChanged,
                differentDomain,
                currentCompanyId,
                devSuffix,
                fetchAllTemplatesScope,
                templatesCollectionId
            )
        } ?: LegacySuccessChangedCallback(false, false)
    }

    private suspend fun fetchAllFormatsTemplatesTask(
        companyId: String,
        differentDomain: String?,
        formatsChanged: Boolean
    ) {
        // The sections' templates are fetched by the shared task, which waits for every request it
        // launches.
        kotlinx.coroutines.coroutineScope {
            fetchAllFormatsTemplates(this@FormatsRepository, companyId, differentDomain, formatsChanged)
        }
    }

    /**
     * All four requests run as children of this coroutineScope, so it returns only after every one
     * has finished or failed.
     */
    private suspend fun fetchCampaignsFormatsSizesExpensesTask(
        companyId: String,
        ifChanged: Boolean,
        differentDomain: String?,
        currentCompanyId: String,
        devSuffix: String,
        fetchAllTemplatesScope: CoroutineScope?,
        templatesCollectionId: String?
    ): LegacySuccessChangedCallback? = kotlinx.coroutines.coroutineScope {
        // guest and the chosen domain are shared by the campaign and formats requests, so both hit
        // the same company host with the same credentials.
        val usePredefinedCollections = companyId.usePredefinedCollections()
        val guest = !isSignedIn
        val domain = differentDomain ?: companyId

        // The campaigns, the company's formats, the standard sizes and the expenses are fetched at
        // the same time.
        val campaignsDeferred = async {
            CampaignsDeferredFetcher(
                companyId == "dorderio" && businessWorkspacesActive,
                this@FormatsRepository,
                usePredefinedCollections,
                versionedEndpointsRepository.resolveEndpoint("brand/companies/$domain/campaigns"),
                guest,
                companyId,
                isCompanySource(companyId),
                currentCompanyId,
                domain,
                templatesCollectionId.orEmpty()
            ).invoke()
        }
        val formatsDeferred = async {
            fetchFormatsDeferred(
                usePredefinedCollections,
                versionedEndpointsRepository.resolveEndpoint("brand/companies/$domain/formats?consume", "=true"),
                guest
            )
        }
        val sizesSuccessDeferred = async { fetchSizesSuccess() }
        val expensesSuccessDeferred = async { ExpensesSuccessDeferred(usePredefinedCollections, this@FormatsRepository).invoke() }

        val campaigns = campaignsDeferred.await()
        val formats = formatsDeferred.await()
        // Both awaits happen before the campaigns check, so sizes and expenses are fetched even
        // when campaigns fail. success also needs both of them to succeed.
        val success = sizesSuccessDeferred.await() && expensesSuccessDeferred.await()

        // Without campaigns nothing is stored, and the stored sections stay as they are.
        if (campaigns == null)
            return@coroutineScope LegacySuccessChangedCallback(false, false)

        // Campaigns listed without formats take the company's formats of that campaign, with the
        // campaign's companyId and domain as fetchFormats gives them.
        campaigns.filter { it.formats.isEmpty() }.forEach { campaign ->
            val campaignFormats = formats.filter { it.campaignId == campaign.id }
            if (campaign.companyId != null)
                campaignFormats.forEach {
                    it.companyId = campaign.companyId
                    it.domain = campaign.domain
                }
            campaign.copyFormats(campaignFormats)
        }

        // As in the main company's fetch, the baseline is only read when ifChanged is set, so
        // otherwise any result counts as a change.
        val originalSections = if (ifChanged) loadFormats(companyId) else null

        // Parents are linked before storing so the in-memory list already has its back links when
        // storeFormats makes it visible.
        prepareFormats(campaigns)
        // storeFormats strips any "_dev" from this key and appends the current environment suffix.
        // Memory is updated only if currentCompanyId is still the active one.
        storeFormats(campaigns, companyId + devSuffix, currentCompanyId)

        // With ifChanged false, originalSections is null while campaigns is not, so the result
        // always counts as changed.
        val changed = campaigns != originalSections

        // Templates are fetched only when the company and environment are still the ones captured
        // at the start, so a fetch that outlives a company switch does not start template
        // downloads for the old company.
        if (fetchAllTemplatesScope != null && currentCompanyId == activeCompanyId && devSuffix == Cache.environmentSuffix)
            fetchAllFormatsTemplates(fetchAllTemplatesScope, companyId + devSuffix, differentDomain, changed)

        LegacySuccessChangedCallback(success, changed)
    }

    suspend fun fetchExpenses(): LegacySuccessChangedCallback? {
        // Standalone builds never ask for expenses and report success with no change.
        if (isStandalone) return LegacySuccessChangedCallback(true, false)

        val url = AppConfig.businessApiUrl

        // The request goes without user credentials when the business API URL is one of the listed
        // static or storage hosts, or when forcesAppToken is set.
        val app =
            url == "https://static.example/assets/" || url == AppConfig.staticUrl || url == AppConfig.s3Url || forcesAppToken

        val expenses = api.request<JSONArray>(
            endpoint = "affiliation/expense",
            env = url,
            method = MethodType.GET,
            doNotAppendCredentials = app,
        ).let {
            // Parsing runs on the IO dispatcher, whichever dispatcher the request returned on.
            withContext(dispatchers.io) {
                parseExpenses(it)
            }
        }

        return expenses
    }

    private fun parseExpenses(expenses: ApiResult<JSONArray>): LegacySuccessChangedCallback? {
        return null
    }

    /**
     * Fetches the formats of a single campaign of companyId and stores them. Returns true when the
     * request gave a list, and also when onlyIfEmpty is set and the campaign already has formats.
     */
    suspend fun fetchFormats(companyId: String, campaign: FormatSection, onlyIfEmpty: Boolean = false): Boolean {
        return withContext(dispatchers.io) {
            // The per-campaign mutex is looked up under formatsMutex, then held for the whole
            // fetch. Only the map access is serialized globally.
            formatsMutex.withLock {
                campaignMutexesByKey.getOrPut("$companyId#${campaign.formatId}") { Mutex() }
            }.withLock {
                if (onlyIfEmpty && campaign.formats.isNotEmpty())
                    return@withLock true

                val (endpoint, env) = versionedEndpointsRepository.resolveEndpoint("brand/companies/${campaign.domain ?: companyId}/campaigns/${campaign.formatId}/formats?consume", "=true")

                // This call goes to the private endpoint overload, which returns null on failure
                // and an empty list on a 204.
                val formats = fetchFormats(endpoint, env)

                // The fetched formats take the campaign's companyId and domain, as the campaigns
                // path does for campaigns without formats.
                if (campaign.companyId != null && formats != null)
                    formats.forEach {
                        it.companyId = campaign.companyId
                        it.domain = campaign.domain
                    }

                formats?.let {
                    campaign.copyFormats(it)
                }

                // The company's loaded sections are saved again even when the fetch failed. When
                // campaign is one of those sections, its new formats reach storage this way.
                storeFormats(loadFormats(companyId), companyId)

                formats != null
            }
        }
    }

    private suspend fun fetchFormats(
        endpoint: String,
        env: String,
        guest: Boolean = !isSignedIn,
    ): List<LayoutFormat>? {
        // Returns null when the request fails and has no 204 status, or when parsing throws.
        // Otherwise it returns the filtered formats.
        return withContextCatching(dispatchers.io) {
            api.request<JSONArray>(
                endpoint = endpoint,
                env = env,
                method = MethodType.GET,
                doNotAppendCredentials = guest || env == AppConfig.staticUrl
            ).also {
                // A 204 with no body means the company has no formats. That gives an empty list,
                // which is kept apart from a failed request.
                logDebug("formats: ${it.result}")
            }.let { formats ->
                formats.result ?: if (formats.status == 204) JSONArray() else null
            }?.apply {
                // Iterate backwards so that removing an entry does not shift the ones still to be checked
                for (i in (0 until length()).reversed()) {
                    // An entry survives only if it is an object, is not deleted, has a campaign,
                    // and has more templates than drafts. For example, total_templates 3 with
                    // total_drafts 3 is removed, and 4 with 3 is kept.
                    val o = optJSONObject(i)

                    if (
                        o != null &&
                        !o.has("deleted_at") &&
                        o.optInt("total_templates") > o.optInt("total_drafts") &&
                        o.has("campaign")
                    ) {
                        // A kept format with a blank name gets the localized "untitled" string
                        // before parsing.
                        if (o.optString("name").isBlank())
                            o.put("name", getStringRes(R.string.untitled))
                        continue
                    }

                    // Removal changes the JSONArray in place, and that array is the one turned
                    // into objects below.
                    remove(i)
                }
            }?.let { returnedFormats ->
                returnedFormats.toString().toObject<List<LayoutFormat>>()
            }?.let { formats ->
                if (AppConfig.isDebug || AppConfig.isStaging || AppConfig.isInternal || AppConfig.isBeta)
                    // Debug, staging, internal and beta builds keep hidden formats; other builds
                    // drop them.
                    formats
                else
                    formats.filter { !it.isHidden }
            }
        }
    }

    /** The formats at [endpoint] on [env]; empty when they could not be fetched. */
    internal suspend fun fetchFormatsFromEndpoint(endpoint: String, env: String, guest: Boolean = !isSignedIn): List<LayoutFormat> =
        fetchFormats(endpoint, env, guest).orEmpty()

    /**
     * The main entry point for a company's sections. ifChanged compares against what is stored,
     * and onlyIfEmpty together with ifChanged skips the fetch when sections are already loaded.
     */
    suspend fun fetchFormats(
        companyId: String = activeCompanyId,
        ifChanged: Boolean = true,
        fetchAllTemplatesScope: CoroutineScope? = null,
        onlyIfEmpty: Boolean = false,
        differentDomain: String? = null,
        templatesCollectionId: String? = null
    ): LegacySuccessChangedCallback {
        return withContextCatching(dispatchers.io) {
            fetchFormatsTask(
                companyId,
                ifChanged,
                onlyIfEmpty,
                differentDomain,
                fetchAllTemplatesScope,
                templatesCollectionId
            )
        } ?: LegacySuccessChangedCallback(false, false)
    }

    /**
     * Runs under the company's mutex, so two fetches for one company never overlap.
     */
    private suspend fun CoroutineScope.fetchFormatsTask(
        companyId: String,
        ifChanged: Boolean,
        onlyIfEmpty: Boolean,
        differentDomain: String?,
        fetchAllTemplatesScope: CoroutineScope?,
        templatesCollectionId: String?
    ): LegacySuccessChangedCallback? {
        return formatsMutex.withLock {
            campaignMutexesByKey.getOrPut(companyId) { Mutex() }
        }.withLock {
            // An early return reports success with no change and does not touch the timestamps.
            if (ifChanged && onlyIfEmpty && loadFormats(companyId).isNotEmpty())
                return@withLock LegacySuccessChangedCallback(true, false)

            // The active company and environment are captured before any request, so later steps
            // can tell whether they changed during the fetch.
            val currentCompanyId = activeCompanyId
            val devSuffix = Cache.environmentSuffix

            // Decides whether the formats come from the versioned endpoints or from the campaigns
            val versioned = when {
                isStandalone -> false
                !isEnterpriseBuild -> companyId == "dorderio" || companyId == "1" || usesSharedFormats
                companyId == "fluer" || companyId == AppConfig.mainCompanyId.toString() -> false
                else -> isCompanyOnly || companyId != "dorderio" && companyId != "1"
            }

            if (versioned) {
                val result = versionedEndpointsRepository.fetchApiVersions(companyId, differentDomain)

                // When the versions are unchanged and sections are loaded, nothing is fetched
                // again. The three timestamps are reset to now so areFormatSectionsTooOld treats
                // the cache as fresh.
                if (result.success && ifChanged && !result.changed && loadFormats(companyId).isNotEmpty()) {
                    val currentTimeMillis = System.currentTimeMillis()
                    prefs.put("prefsKeyLastFormatsUpdateFor_$companyId$devSuffix", currentTimeMillis)
                    getFormatsFile("prefsKeyFormatsCacheFor_$companyId$devSuffix").setLastModified(currentTimeMillis)
                    lastModifiedByKey[companyId + devSuffix] = currentTimeMillis

                    // These cases need no user details: a different domain, a guest, or a measure
                    // unit the app already knows.
                    if (
                        differentDomain != null ||
                        !isSignedIn ||
                        userSettingKeys.contains("paper_measure_unit") ||
                        Cache.paperMeasureUnit != null
                    ) {
                        if (fetchAllTemplatesScope != null && currentCompanyId == activeCompanyId && devSuffix == Cache.environmentSuffix)
                            fetchAllFormatsTemplates(fetchAllTemplatesScope, companyId + devSuffix, differentDomain, false)

                        return@withLock LegacySuccessChangedCallback(true, false)
                    }

                    // Fetching the user details may set the unit filter. A different filter before
                    // and after counts as a change, for example null before and a filter after.
                    val defaultUnitFilter = unitFilter
                    userRepository.fetchUserDetails()
                    val formatsChanged = unitFilter != defaultUnitFilter

                    if (fetchAllTemplatesScope != null && currentCompanyId == activeCompanyId && devSuffix == Cache.environmentSuffix)
                        // differentDomain is always null here, because a non-null value returned
                        // above.
                        fetchAllFormatsTemplates(fetchAllTemplatesScope, companyId + devSuffix, null, formatsChanged)

                    return@withLock LegacySuccessChangedCallback(true, formatsChanged)
                }

                // A successful version check that reports a change, has nothing loaded, or was not
                // asked to compare runs the full campaigns fetch.
                if (result.success)
                    return@withLock fetchCampaignsFormatsSizesExpenses(
                        companyId,
                        currentCompanyId,
                        devSuffix,
                        ifChanged,
                        fetchAllTemplatesScope,
                        differentDomain,
                        templatesCollectionId
                    )

                // The failure message is shown on the main dispatcher. The null return becomes a
                // failure with no change in fetchFormats.
                withContext(dispatchers.main) {
                    showCouldNotFetchTemplates()
                }

                return@withLock null
            }

            // The main company fetches its campaigns together with the root industries. Without
            // ifChanged, it does so only when industries or the shared sections are missing.
            if (
                !isCompanyOnly &&
                (companyId == "fluer" || companyId == AppConfig.mainCompanyId.toString()) &&
                (ifChanged || Cache.industries == null || loadFormats("dorderio").isEmpty())
            ) {
                // Baselines are read only when ifChanged is set. Otherwise they are null, so any
                // non-null industries result counts as a change.
                val originalRootIndustries = if (ifChanged) Cache.rootIndustries else null
                val originalRootIndustriesAsSections = if (ifChanged) loadFormats("dorderio") else null

                val fetchCampaignsFormatsSizesExpenses = async(dispatchers.io) {
                    fetchCampaignsFormatsSizesExpenses(
                        companyId,
                        currentCompanyId,
                        devSuffix,
                        ifChanged,
                        fetchAllTemplatesScope,
                        differentDomain,
                        templatesCollectionId
                    )
                }
                val fetchRootIndustriesAsSections = async(dispatchers.io) {
                    getRootIndustriesAsSections()
                }

                // Awaiting the same Deferred twice returns the same value; it does not fetch
                // again.
                val success = fetchCampaignsFormatsSizesExpenses.await().success &&
                        fetchRootIndustriesAsSections.await() != null

                val changed = fetchCampaignsFormatsSizesExpenses.await().changed ||
                        fetchRootIndustriesAsSections.await() != originalRootIndustriesAsSections ||
                        Cache.rootIndustries != originalRootIndustries

                LegacySuccessChangedCallback(success, changed)
            } else
                fetchCampaignsFormatsSizesExpenses(
                    companyId,
                    currentCompanyId,
                    devSuffix,
                    ifChanged,
                    fetchAllTemplatesScope,
                    differentDomain,
                    templatesCollectionId
                )
        }
    }

    /**
     * Fills dev sections that have no formats but name a company. This happens only when dev
     * formats are stored for the id without its "_dev" suffix.
     */
    private fun linkDevFormats(id: String, data: List<FormatSection>) {
        if (hasDevFormats(id.removeSuffix("_dev"))) {
            data.asSequence().filter { isEmptyWithCompanyId(it) }.forEach { fsDev ->
                fsDev.formats = if (fsDev.formatId != 0L) {
                    val staging = getFormatSections(fsDev.companyId!!.toString()).firstOrNull { it.formatId == fsDev.formatId }
                    (staging as? LayoutFormat)?.let { listOf(it) } ?: staging?.formats ?: emptyList()
                } else
                    getLayoutFormats(fsDev.companyId!!.toString())
            }
        }
    }

    fun hasCurrentFormats(): Boolean = hasAnyFormats(activeCompanyId)

    /** Templates of some format are held in the cache (fetched or read from storage). */
    val templatesLoaded: Boolean get() = Cache.formatsCached

    fun isLoggedIn(): Boolean = isSignedIn

    /**
     * Flattens the sections: a section that is itself a format adds itself, and any other adds its
     * formats. For example, one format section plus a section holding two formats gives three
     * formats.
     */
    fun getLayoutFormats(id: String = activeCompanyId): List<LayoutFormat> =
        ArrayList<LayoutFormat>().apply {
            for (fs in getFormatSections(id)) {
                addAll(
                    if (fs is LayoutFormat)
                        listOf(fs)
                    else
                        fs.formats
                )
            }
        }

    /** The sections of company [id] and then the shared library's, which the library itself (the main company) lists once. */
    fun getFormatSections(id: String = activeCompanyId): List<FormatSection> =
        loadFormats(id) + if (isWhiteLabel && !hasDevFormats(id.removeSuffix("_dev")) || isGuest ||
            id.removeSuffix("_dev").let { it == "dorderio" || it == AppConfig.mainCompanyId.toString() })
            /**
             * The shared library is left out for guests, for the library or main company itself,
             * and for white-label builds without dev formats.
             */
            emptyList()
        else
            getDefaultFormats()

    /** The same lists and checks under the names the screens use. */
    fun getFormats(id: String = activeCompanyId): List<LayoutFormat> = getLayoutFormats(id)

    /** As [getFormatSections]; the shared library's own sections are listed once, not again as its defaults. */
    fun getSections(id: String = activeCompanyId): List<FormatSection> =
        if (id.removeSuffix("_dev") == "dorderio") loadFormats(id) else getFormatSections(id)

    fun formatsFor(id: String): List<FormatSection> = getSections(id)

    fun hasFormats(id: String): Boolean = hasAnyFormats(id)

    fun hasSections(id: String): Boolean = hasAnyFormats(id)

    /**
     * The company's collections (its sections that are not formats themselves), as campaigns.
     * They are copies, so changing one leaves the stored sections as they are.
     */
    fun campaigns(id: String = activeCompanyId): List<Campaign> =
        getFormatSections(id).filter { it !is LayoutFormat }.map { it.toCampaign() }

    /** The collections of the whole template library. */
    fun allCampaigns(): List<Campaign> = campaigns("dorderio")

    fun hasCampaigns(id: String): Boolean = hasSections(id)

    fun hasAllCampaigns(): Boolean = hasDorderioFormats()

    /** Whether the formats of the current company are loaded. */
    val formatsLoaded: Boolean get() = getFormats().isNotEmpty()

    /** The formats of the template library that company members get besides their company's own. */
    val companyFormats: List<FormatSection> get() = dorderioFormats()

    val companyFormatsLoaded: Boolean get() = companyFormats.isNotEmpty()

    /** Whether the loaded formats are recent enough to be used without fetching them again. */
    val isReady: Boolean get() = !isStale()

    /** Fetches the company's collections and their formats, from [domain] when given. */
    suspend fun fetchCampaigns(id: String, domain: String? = null): LegacySuccessChangedCallback =
        fetchFormats(id, differentDomain = domain)

    /**
     * Fetches the sections of [companyId], from [companyDomain] when given. [workspaceName] is the
     * workspace the sections are shown under; the fetch itself does not need it.
     */
    suspend fun fetchSections(
        companyId: String,
        ifChanged: Boolean = true,
        fetchAllTemplatesScope: CoroutineScope? = null,
        companyDomain: String? = null,
        workspaceName: String? = null
    ): LegacySuccessChangedCallback =
        fetchFormats(companyId, ifChanged, fetchAllTemplatesScope, differentDomain = companyDomain)

    /**
     * Checks the stored sections of [key] (a company id with the environment suffix) against the server, from [domain]
     * when given, without waiting for the answer.
     */
    fun refreshInBackground(scope: CoroutineScope, key: String, domain: String?): Job =
        scope.launch { fetchCampaigns(key.removeSuffix(Cache.keySuffix()), domain) }

    /**
     * A section that already is a Campaign is returned as it is. Any other section is copied
     * through a gson round trip, after which automating is set by hand and each format's parent is
     * pointed at the copy.
     */
    private fun FormatSection.toCampaign(): Campaign = this as? Campaign
        ?: gson.fromJson(gson.toJson(this), Campaign::class.java).also { campaign ->
            campaign.automating = automating
            campaign.formats.forEach { it.parent = campaign }
        }

    fun formats(): List<LayoutFormat> = getLayoutFormats()

    fun getCurrentFormats(): List<FormatSection> = getFormatSections()

    /** The app's own shared format sections, stored under the "dorderio" key. */
    fun dorderioFormats(): List<FormatSection> = loadFormats("dorderio")

    fun hasDorderioFormats(): Boolean = hasAnyFormats("dorderio")

    /** The shared sections the template library shows, as [dorderioFormats]. */
    fun getLibrarySections(): List<FormatSection> = dorderioFormats()

    fun hasLibrarySections(): Boolean = hasDorderioFormats()

    fun getAllFormats(): List<LayoutFormat> = getLayoutFormats()

    fun isExpired(id: String): Boolean = areFormatSectionsTooOld(id)

    /** Whether the sections of [id] are in memory already. */
    fun isFormatsLoaded(id: String): Boolean =
        formatsByKey[id.removeSuffix("_dev") + Cache.environmentSuffix] != null

    /** Whether any section of [id] holds formats of its own. */
    fun hasAnySubFormat(id: String): Boolean = getFormatSections(id).any { it.formats.isNotEmpty() }

    /** The stored root industry sections that belong to the company [companyId]. */
    fun getRootIndustriesAsSections(companyId: String): List<FormatSection> =
        loadFormats("dorderio").filter { it.companyId?.toString() == companyId }

    fun isStale(): Boolean = areFormatSectionsTooOld()

    /**
     * When shared formats are shown and the company is not restricted to its own, the shared
     * library must be loaded as well.
     */
    fun hasAnyFormats(): Boolean =
        loadFormats(activeCompanyId).isNotEmpty() &&
                (!usesSharedFormats || isCompanyOnly || getDefaultFormats().isNotEmpty())

    /**
     * @see [hasAnyFormats]
     */
    fun isAvailableForUser() = !usesSharedFormats || hasAnyFormats("dorderio")

    /**
     * The cached File is keyed by file name, so later calls return the same object until
     * clearFormats empties the map.
     */
    private fun getFormatsFile(id: String): File =
        formatFilesByKey.getOrPut(id + ".json") { File(filesDir, id + ".json") }

    fun preload() {
        val id = activeCompanyId
        // Calling getFormatSections loads the company's sections from storage into memory on the
        // calling thread.
        getFormatSections(id).let { sections ->
            if (hasDevFormats(id)) {
                scope.launch {
                    sections.size // Preload list data
                }
            }
        }
    }

    fun getDefaultFormats(): List<FormatSection> =
        if (!usesSharedFormats || isCompanyOnly)
            emptyList()
        else
            loadFormats("dorderio")

    /**
     * "12" and "12_dev" both map to "12" plus the current environment suffix. A cached entry is
     * used unless shared formats are off and the key is not lastFormatsKey; in that case the entry
     * is read again.
     */
    fun loadFormats(id: String = activeCompanyId): List<FormatSection> {
        val fullId = id.removeSuffix("_dev") + Cache.environmentSuffix
        val cached = formatsByKey[fullId]
        var sections = if (fullId != lastFormatsKey && !usesSharedFormats) null else cached

        if (sections == null) {
            // readFormatsSections keeps a non-empty entry already in memory. A key that is re-read
            // this way is only relinked and becomes lastFormatsKey.
            readFormatsSections(formatsByKey, fullId)
            lastFormatsKey = fullId
            sections = formatsByKey[fullId].also { s ->
                s?.let { linkDevFormats(id, s) }
            }?.let { s ->
                if (isBusinessUser && currentCompany?.formatsSortOrder != null)
                    // Name sorting applies only to lists that come through this path. A list
                    // returned straight from memory keeps its stored order.
                    s.sortedBy { it.name }
                else s
            }.orEmpty()
        }

        return sections
    }

    /**
     * Cache.industries is replaced only by a non-empty fetch, and the sections are built only when
     * some industries are known. A missing option list, or an option without a companyId, gives
     * null, which the main-company fetch counts as a failure.
     */
    internal suspend fun getRootIndustriesAsSections(): List<FormatSection>? {
        return api.fetchIndustries("en").also {
            if (it.isNotEmpty()) Cache.industries = it
        }.takeIf { Cache.industries != null }?.let {
            try {
                Cache.defaultIndustryOptions?.map { option ->
                    FormatSection().apply {
                        stringId = option.option.domain
                        domain = option.option.domain
                        companyId = option.companyId!!
                        name = option.defaultName ?: ""
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logThrowable(6, e)
                null
            }
        }
    }

    /**
     * Company-only users always get true. Otherwise the check is memory only, and unlike
     * loadFormats the id is not stripped of "_dev" first.
     */
    fun hasAnyFormats(id: String): Boolean =
        isCompanyOnly || formatsByKey.containsKey(id + Cache.environmentSuffix)

    private fun readFormatsSections(target: MutableMap<String, List<FormatSection>>, idWithSuffix: String) {
        // A non-empty entry already in memory wins over storage.
        if (target[idWithSuffix]?.isNotEmpty() == true)
            return

        val list: MutableList<FormatSection>

        // White-label builds, and keys with no preferences copy, read the JSON file. A missing,
        // empty or unparseable file leaves the map unchanged.
        if (isWhiteLabel || !prefs.contains("prefsKeyFormatsCacheFor_$idWithSuffix")) {
            val file = getFormatsFile("prefsKeyFormatsCacheFor_$idWithSuffix").takeIf { it.exists() } ?: return
            val json = file.readText().takeIf { it.isNotEmpty() } ?: return
            list = json.toObject<MutableList<FormatSection>>() ?: return
            lastModifiedByKey[idWithSuffix] = file.lastModified()
        } else {
            // The preferences copy is read here, then moved to a file in the background, so the
            // next read takes the file branch.
            list = prefs.getObject<MutableList<FormatSection>>("prefsKeyFormatsCacheFor_$idWithSuffix", "[]")
            // Moves the cache from the preferences to a file
            scope.launch {
                prefs.remove("prefsKeyFormatsCacheFor_$idWithSuffix")
                save(list, idWithSuffix)
            }
        }

        // The stored custom-formats section is never shown as a regular section.
        list.removeAll { isCustomFormats(it) }

        if (list.isNotEmpty())
            prepareFormats(list)

        target[idWithSuffix] = list.sortFormatsByOrder()
    }

    /**
     * Stale when the key has no trusted sections, or when more time than the cache lifetime has
     * passed since the last update. For example, an update at 1000 ms checked at 5000 ms with a
     * 3000 ms lifetime gives 4000 > 3000, so stale.
     */
    fun areFormatSectionsTooOld(id: String = activeCompanyId): Boolean {
        val fullId = id.removeSuffix("_dev") + Cache.environmentSuffix
        // The time is looked up in memory, then as the file's modification time (0 when there is
        // no file), then as the stored preference. A failure reading the file falls back to the
        // preference.
        val lastUpdate = lastModifiedByKey[fullId] ?: try {
            getFormatsFile("prefsKeyFormatsCacheFor_$fullId").lastModified().takeIf { it != 0L }
                ?: prefs.getLong("prefsKeyLastFormatsUpdateFor_$fullId", 0L)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            prefs.getLong("prefsKeyLastFormatsUpdateFor_$fullId", 0L)
        }

        lastModifiedByKey[fullId] = lastUpdate

        // Non-branded builds drop the preferences copy of the sections in the background.
        if (!isEnterpriseBuild && prefs.contains("prefsKeyFormatsCacheFor_$fullId")) {
            scope.launch {
                prefs.remove("prefsKeyFormatsCacheFor_$fullId")
            }
        }

        val sections = formatsByKey[fullId]?.takeIf { fullId == lastFormatsKey || usesSharedFormats }

        return sections.isNullOrEmpty() || System.currentTimeMillis() - lastUpdate > AppConfig.formatsCacheLifetime
    }

    fun getFormatsCompanyIds(): List<Long> {
        val fullId = activeCompanyId + Cache.environmentSuffix

        // Ids in memory are trusted under the same rule as loadFormats. Otherwise they are derived
        // from the loaded sections and cached.
        return companyIdsByKey[fullId].let { ids ->
            if ((fullId == lastFormatsKey || usesSharedFormats) && ids != null)
                ids
            else {
                val loaded = loadFormats(fullId)

                loaded.toCompanyIds().also {
                    companyIdsByKey[fullId] = it
                }
            }
        }
    }

    /**
     * The current company's sections are read again on the IO dispatcher. lastFormatsKey is left
     * as it was.
     */
    suspend fun resetFormatSections() {
        withContext(dispatchers.io) {
            companyIdsByKey.clear()
            formatsByKey.clear()
            getFormatSections()
        }
    }

    /**
     * null deletes the file, a non-empty list writes it, and an empty list does nothing, since
     * data?.isNotEmpty() is then false.
     */
    private fun save(data: List<FormatSection>?, idWithSuffix: String) {
        if (data?.isNotEmpty() != false)
            scope.launchCatching {
                val file = fileMutex.withLock {
                    getFormatsFile("prefsKeyFormatsCacheFor_$idWithSuffix")
                }
                // Writes to one key wait for each other. After the write, the recorded time is the
                // file's own modification time.
                fileMutex.withLock {
                    fileMutexesByKey.getOrPut(idWithSuffix) { Mutex() }
                }.withLock {
                    if (data != null) {
                        file.createNewFile()
                        val json = getGson().toJson(data, object : TypeToken<List<FormatSection>>() {}.type)
                        file.writeText(json)
                    } else {
                        file.delete()
                    }
                }
                fileMutex.withLock {
                    if (data != null) {
                        lastModifiedByKey[idWithSuffix] = file.lastModified()
                    } else {
                        lastModifiedByKey.remove(idWithSuffix)
                    }
                }
            }
    }

    /**
     * The file is always saved. Memory and lastFormatsKey change only while currentCompanyId is
     * still active, so a fetch that finishes after a company switch reaches storage only.
     */
    fun storeFormats(
        data: List<FormatSection>?,
        id: String = activeCompanyId + Cache.environmentSuffix,
        currentCompanyId: String = activeCompanyId
    ) {
        val fullId = id.removeSuffix("_dev") + Cache.environmentSuffix

        save(data, fullId)

        if (currentCompanyId != activeCompanyId)
            return

        lastFormatsKey = fullId

        if (data != null) {
            // An empty list is kept in memory even though save does not write it. null removes the
            // entry.
            formatsByKey[fullId] = if (data.isNotEmpty()) data.sortFormatsByOrder() else data

            linkDevFormats(id, data)
        } else {
            formatsByKey -= fullId
        }
    }

    /**
     * The response is stored on the default dispatcher. A failure is handled by
     * withContextCatching and does not reach the caller.
     */
    internal suspend fun storeTemplatesResponse(
        dataKey: String,
        endpoint: String,
        env: String,
        companyId: String,
        response: ApiResult<out JSONArray>
    ) {
        withContextCatching(dispatchers.default) {
            parseStoredTemplates(response, companyId, dataKey, env, endpoint)
        }
    }

    /** Stores a templates response as [storeTemplatesResponse] on an [ApiResponse] does. */
    private suspend fun parseStoredTemplates(
        response: ApiResult<out JSONArray>,
        companyId: String,
        dataKey: String,
        env: String,
        endpoint: String
    ) = storeTemplatesResponse(ApiResponse(response.result, response.status), companyId, dataKey, env, endpoint)
}
