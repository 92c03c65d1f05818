/*
 * Keeps the app's remote JSON configuration in three layers: an in-memory object, a cache file and
 * a legacy preferences key that is migrated once, fetching from ApiService when the local copy is
 * too old. Network fetches run one at a time under a mutex on the IO dispatcher. Each successful
 * response goes through saveConfig, which keeps the object in memory, copies many of its fields
 * into shared preferences in one batched apply, and then writes the whole JSON to the cache file
 * in the background. Readers go through withConfig or fetchLocal, and isAiQueryBlacklisted checks
 * queries against keyword lists stored in the configuration. When the fluer_environment flag
 * changes between fetches, the stored environment override is switched as well.
 */
package com.dorderio.app.network

import android.content.SharedPreferences
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.network.model.CacheFile
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.appKey
import com.dorderio.app.utilities.checkUsage
import com.dorderio.app.utilities.cookieAppName
import com.dorderio.app.utilities.environmentKeyPrefix
import com.dorderio.app.utilities.flavour
import com.dorderio.app.utilities.getCookieAppName
import com.dorderio.app.utilities.isBusinessCardsFlavor
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.isFluerBased
import com.dorderio.app.utilities.isFluerFlavor
import com.dorderio.app.utilities.isMicroFlavor
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isPdfFocused
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.app.utilities.manuallySwitch
import com.dorderio.app.utilities.mapNotNullTo
import com.dorderio.core.base.getBoolean2
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getEditor
import com.dorderio.core.base.getGson
import com.dorderio.core.base.getString
import com.dorderio.core.base.putString2
import com.dorderio.core.base.remove2
import com.dorderio.core.util.contains
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.optStringOrNullAt
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toKey
import com.dorderio.core.util.withContextOrNull
import app.dispatch.CoroutineDispatchers
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A singleton, so the in-memory copy, the mutex and lastFetchTime are shared by every caller in
 * the process.
 */
@Singleton
class ConfigRepositoryImpl @Inject constructor(
    @Named("AppConfigFile")
    val configFile: CacheFile,
    val api: ApiService,
    @Named("Dispatchers")
    val dispatchers: CoroutineDispatchers,
    val properties: ConfigRepositoryProperties,
    @Named("GeneralSharedPreferences")
    val prefs: SharedPreferences
) : ConfigRepository {
    /**
     * The SupervisorJob keeps one failed background cache-file write from cancelling later writes
     * launched on this scope.
     */
    private val scope = CoroutineScope(dispatchers.io + SupervisorJob())

    /**
     * In-memory copy that fetchLocal returns first; it is set by saveConfig and by loading the
     * cache file, and it stays null when the file fails to parse.
     */
    private var config: JSONObject? = null

    /**
     * Passes the current config to Dorderio.updateBadgeFromData, even when it is null.
     */
    private fun persistToDorderio() = Dorderio.updateBadgeFromData(config)

    /**
     * Serialises fetchConfig, so concurrent callers never issue overlapping API requests or
     * interleave saveConfig writes.
     */
    private val mutex = Mutex()

    /**
     * Time in milliseconds of the last fetch that returned a config; 0 means the fetch-interval
     * shortcut in fetchConfig never applies.
     */
    private var lastFetchTime = 0L

    /**
     * Returns the config paired with an HTTP status. A local hit reports HTTP_OK even though no
     * request was made. When withContextOrNull yields null, the caller gets null paired with 999.
     */
    override suspend fun fetchConfig(
        ignore403: Boolean
    ): Pair<JSONObject?, Int> = withContextOrNull(dispatchers.io) {
        mutex.withLock {
            // The flag is read before saveConfig, which writes a key of the same name through
            // getEditor(), so a flip caused by this fetch can be detected afterwards.
            val wasUsingFluerEnvironment = getBoolean2(getDefault(), "fluer_environment")

            // Within the fetch interval the local copy is good enough
            if (System.currentTimeMillis() - lastFetchTime < properties.fetchInterval) {
                // The labelled return leaves withLock, which releases the mutex. If no local copy
                // exists, the code falls through to a network request.
                fetchLocal()?.let { return@withContextOrNull it to HttpURLConnection.HTTP_OK }
            }

            val response = api.fetchConfig(ignore403)
            val jsonConfig = response.result

            if (jsonConfig != null) {
                // Updated only when a config arrives, so a failed request does not hold back a
                // retry on the next call.
                lastFetchTime = System.currentTimeMillis()
                saveConfig(jsonConfig)

                val usingFluerEnvironment = getBoolean2(getDefault(), "fluer_environment")

                if (usingFluerEnvironment != wasUsingFluerEnvironment) {
                    // Switching on stores the brand variant URL as the override. Switching off
                    // produces an empty override, which removes the key instead of storing an
                    // empty string.
                    val override = if (usingFluerEnvironment) AppConfig.brandVariantWebUrl else ""

                    if (override.isEmpty())
                        remove2(getDefault(), "prefsKeyEnvironmentOverride")
                    else
                        getDefault().putString2("prefsKeyEnvironmentOverride", override)

                    manuallySwitch(null, false, override)
                }
            }

            // The status is returned even when the result is null, so the caller can tell error
            // responses apart.
            jsonConfig to response.status
        }
    } ?: (null to 999)

    /**
     * Checks the age of the cache file itself against properties.maxAge, not lastFetchTime. The
     * name lastFetchTimestamp actually holds the current time.
     */
    override suspend fun isOldConfig() = withContext(dispatchers.io) {
        val lastFetchTimestamp = System.currentTimeMillis()
        val lastUpdated = configFile.lastUpdated()
        lastFetchTimestamp - lastUpdated > properties.maxAge
    }

    /**
     * Returns true without a request when the cache file is younger than maxConfigAge. For
     * example, with a limit of one hour and a file written 30 minutes ago, no fetch happens.
     * Otherwise it fetches and returns whether a config came back.
     */
    override suspend fun withConfig(
        ignore403: Boolean,
        maxConfigAge: Long
    ): Boolean = withContextOrNull(dispatchers.io) {
        val lastFetchTimestamp = System.currentTimeMillis()
        val lastUpdated = configFile.lastUpdated()
        val isFresh = lastFetchTimestamp - lastUpdated < maxConfigAge

        // With no cache file, lastFetchTime is reset, so fetchConfig cannot answer from a memory
        // copy that the file no longer backs.
        if (lastUpdated == 0L) {
            lastFetchTime = 0
        }

        if (isFresh) {
            return@withContextOrNull true
        }

        fetchConfig(ignore403).let()
        {
            return@withContextOrNull it.first != null
        }
    } ?: false

    /**
     * The status is dropped together with the config. A null config, whatever its status, gives
     * null here.
     */
    override suspend fun fetchRemote(ignore403: Boolean): Pair<JSONObject, Int>? =
        fetchConfig(ignore403).let { (config, status) -> config?.let { it to status } }

    override suspend fun hasFreshConfig(): Boolean = !isOldConfig()

    override suspend fun matchesFilter(query: String, type: String): Boolean = isAiQueryBlacklisted(query, type)

    /**
     * Looks in order at the memory copy, then the cache file, then the legacy preferences key, and
     * stops at the first one that yields a JSONObject.
     */
    override suspend fun fetchLocal(): JSONObject? = withContext(dispatchers.io)
    {
        config?.let { return@withContext it }

        // An empty file is treated as missing. Content that fails to parse clears the file, so the
        // same bad data is not parsed again.
        configFile.read()?.takeIf(String::isNotEmpty)?.let {
            config = runCatching { JSONObject(it) }.getOrNull().also { jsonObject -> jsonObject ?: configFile.clear() }
            persistToDorderio()
        }

        var newConfig = config

        if (newConfig == null) {
            newConfig =
                runCatching {
                    // Migration path: the legacy value is removed from prefs and then saved
                    // through saveConfig, which fills the memory copy and the cache file. Any
                    // parse failure ends up as null through runCatching.
                    if (prefs.contains("prefsKeyConfig")) {
                        getString(prefs, "prefsKeyConfig")
                            .let(::JSONObject)
                            .also {
                                prefs.edit().remove("prefsKeyConfig").apply()
                                saveConfig(it)
                            }
                    } else null
                }.getOrNull()
        }

        return@withContext newConfig
    }

    /**
     * Runs on the default dispatcher and first tries to make sure a config is present, though the
     * lists are read from whatever fetchLocal then returns.
     */
    override suspend fun isAiQueryBlacklisted(query: String, type: String): Boolean = withContext(dispatchers.default) {
        withConfig()
        // Maps each query type to its keyword lists. If the object is missing, no query is
        // blocked.
        val listsByType = fetchLocal()?.optJSONObject("blacklist_ai_keywords")

        // Test accounts are also checked against the extra keyword lists
        fun isTestAccountQueryBlacklisted(email: String, type: String) =
            (email.endsWith("@google.com") || email.endsWith("@cloudtestlabaccounts.com") || (email.startsWith("google@") && (email.endsWith(".free") || email.endsWith(".pro") || email.endsWith(".smb")))) &&
                isQueryBlacklisted(listsByType, query, "${type}_extra")

        // The regular lists are checked first, and || stops there. For example, type "image" is
        // looked up under "image", and for a matching test email also under "image_extra".
        isQueryBlacklisted(listsByType, query, type) || isTestAccountQueryBlacklisted(getString(getDefault(), "user_email"), type)
    }

    /** A query is blacklisted if it contains every keyword of at least one keyword list for the given type. */
    fun isQueryBlacklisted(joBlacklistsByType: JSONObject?, query: String, type: String): Boolean {
        // Entries that are not arrays are skipped. The first list whose keywords all appear in the
        // query, ignoring case, wins. For example, lists [["foo","bar"],["baz"]] with query "Bar
        // and FOO" match the first list. An empty list matches any query, because all is true on
        // nothing.
        joBlacklistsByType?.optJSONArray(type)?.let { types ->
            (0 until types.length()).asSequence().mapNotNull { types.optJSONArray(it) }.firstOrNull { keywordList ->
                (0 until keywordList.length()).asSequence().mapNotNull { keywordList.optStringOrNullAt(it) }.all {
                    query.contains(it, true)
                }
            }?.let { keywords ->
                Analytics.logEvent(
                    "AI ${type.replace('_', ' ')} blocked",
                    mapOf("reason" to keywords.join(", ").replace("\"", ""))
                )
                return true
            }
        }

        return false
    }

    /**
     * Mutates the passed object by removing temporary_email_providers, so both the memory copy and
     * the cache file lack that list. Preference writes are batched in one editor and applied
     * before the background file write starts.
     */
    private fun saveConfig(config: JSONObject) {
        this.config = config
        persistToDorderio()
        val environmentSuffix = environmentKeyPrefix()
        with(getEditor()) {
            var s3KeyDev: String? = null

            val blacklistEmails = config.optJSONObject("blacklist_emails")

            // Without the android flag the stored blacklist is dropped. In both branches
            // Dorderio.setEmailBlacklist(null) is called.
            if (blacklistEmails != null && blacklistEmails.optBoolean("android")) {
                // When the android flag is set but the array is absent, the previously stored
                // blacklist stays in place.
                config.optJSONArray("temporary_email_providers")?.let {
                    putString("prefsKeyEmailBlacklist", it.toString())
                    Dorderio.setEmailBlacklist(null)
                }
            } else {
                remove("prefsKeyEmailBlacklist")
                Dorderio.setEmailBlacklist(null)
            }

            config.remove("temporary_email_providers")

            // When the fluer environment is ready, its s3_key replaces the top-level one. Passing
            // a null to putString removes the key, as SharedPreferences specifies.
            if (isFluerBased) {
                config.optJSONObject("fluer_environment")?.let { fluerEnvironment ->
                    putBoolean("fluer_environment", fluerEnvironment.optBoolean("ready"))
                    putString("s3_key_dev", fluerEnvironment.optStringOrNull("s3_key_dev"))

                    if (fluerEnvironment.optBoolean("ready"))
                        s3KeyDev = fluerEnvironment.optStringOrNull("s3_key")
                }
            }
            putString("s3_key", s3KeyDev ?: config.optStringOrNull("s3_key"))
            putBoolean("cautious", config.optBoolean("cautious"))
            putBoolean("font_cautious", config.optBoolean("font_cautious"))

            // Keys are read with environmentKeyPrefix() prepended, so each environment has its own
            // endpoints. A missing key leaves the earlier stored value untouched.
            config.optJSONObject("ping")?.let { ping ->
                if (ping.has("${environmentSuffix}external_ping")) {
                    putString("prefsKeyExternalPingUrl", ping.getString("${environmentSuffix}external_ping"))
                }

                if (ping.has("${environmentSuffix}internal_ping")) {
                    putString("prefsKeyInternalPingUrl", ping.getString("${environmentSuffix}internal_ping"))
                }

                if (ping.has("${environmentSuffix}s3_resolver")) {
                    putString("prefsKeyS3PingResolver", ping.getString("${environmentSuffix}s3_resolver"))
                }

                if (ping.has("${environmentSuffix}s3_pdf_ttl")) {
                    putLong("prefsKeyS3PdfTtl", ping.getLong("${environmentSuffix}s3_pdf_ttl"))
                }
            }

            // Defaults to true when the pdf object lacks the per-app key, but to false when there
            // is no pdf object at all. The result later decides whether credits are enabled.
            val freePdfImports = config.optJSONObject("pdf")?.let { pdf ->
                val imports = pdf.optBoolean("${cookieAppName()}_imports", true)
                putBoolean("prefsKeyFreePdfImports", imports)
                putString("prefsKeyPspdfKitKey", pdf.optStringOrNull("pspdfkit_key_${getCookieAppName()}"))
                imports
            } ?: false

            config.optJSONObject("ads")?.let { ads ->
                putBoolean("prefsKeyProjectsAdsEnabled", ads.optBoolean("projects_own_ads_enabled", true))
                // A missing or negative interval becomes -1 and is not written, so the last stored
                // interval remains in effect.
                ads.optInt("projects_ad_row_interval", -1).takeIf { it > -1 }?.let { putInt("prefsKeyProjectsAdRowInterval", it) }
                putBoolean("prefsKeyTemplatesAdsEnabled", ads.optBoolean("templates_own_ads_enabled", true))
                ads.optInt("templates_ad_row_interval", -1).takeIf { it > -1 }?.let { putInt("prefsKeyTemplatesAdRowInterval", it) }
            }

            // Scheduling defaults to enabled for every schedulable app except PINTEREST. Sign-in
            // scopes go through getDefault() rather than the batched editor, so they are written
            // independently of the apply below.
            config.optJSONObject("scheduler")?.let { scheduler ->
                App.values().filter { it.canSchedule }.forEach {
                    putBoolean("prefsKeySchedulingEnabledTo_${it.name}", scheduler.optBoolean(it.toKey(), it != App.PINTEREST))

                    val signInScopeKey = "${it.toKey()}_scope"

                    if (scheduler.has(signInScopeKey)) {
                        getDefault().putString2(
                            "prefsKeySignInScopeFor_${it.name}",
                            scheduler.getString(signInScopeKey)
                        )
                    } else {
                        remove2(getDefault(), "prefsKeySignInScopeFor_${it.name}")
                    }
                }
            }

            config.optJSONObject("shutterstock")?.let { shutterstock ->
                val licenseUrl = shutterstock.optStringOrNull("license_url")
                putBoolean("prefsKeyShutterstockEnabled", shutterstock.optBoolean("enabled", true))
                // A missing license_modified_at is stored as 0.
                putLong("prefsKeyShutterstockLicenseLastUpdated", shutterstock.optLong("license_modified_at"))

                if (licenseUrl != null)
                    putString("prefsKeyShutterstockLicenseUrl", licenseUrl)
            }

            config.optJSONObject("images")?.let { images ->
                if (images.has("default_search_queries")) {
                    putString("prefsKeyDefaultImageSearchQueries", images.getJSONArray("default_search_queries").toString())
                }

                if (images.has("default_element_search_queries")) {
                    putString("prefsKeyDefaultElementSearchQueries", images.getJSONArray("default_element_search_queries").toString())
                }
            }

            config.optJSONObject("constants")?.let { constants ->
                putInt("prefsKeyStickersAndIcons", constants.optInt("icondexia_available_icons", 70_000))
            }

            // The array is turned into a string set through Gson. Duplicate codes collapse, and if
            // conversion fails, the previous set is kept.
            config.optJSONArray("languages")
                ?.toString()
                ?.let { json ->
                    json.fromJsonOrNull<Set<String>>(type = SupportedLanguagesTypeToken())
                        ?.let { putStringSet("prefsKeySupportedLanguages", it) }
                }

            config.optJSONObject("pricing")?.let { pricing ->
                putBoolean("payment_cautious", pricing.optBoolean("payment_cautious"))

                // Each of these four flags is set only when the app's cookie name appears in its
                // array; otherwise it is removed, so dropping the name from the server list turns
                // the behaviour off.
                if (pricing.optJSONArray("replace_monthly_with_weekly_subscription")?.contains(getCookieAppName()) == true)
                    putBoolean("replaceMonthlyWithWeeklySubscription", true)
                else
                    remove("replaceMonthlyWithWeeklySubscription")

                if (pricing.optJSONArray("replace_initial_annual_with_monthly")?.contains(getCookieAppName()) == true)
                    putBoolean("replaceInitialAnnualWithMonthlySubscription", true)
                else
                    remove("replaceInitialAnnualWithMonthlySubscription")

                if (pricing.optJSONArray("replace_initial_annual_with_weekly")?.contains(getCookieAppName()) == true)
                    putBoolean("replaceInitialAnnualWithWeeklySubscription", true)
                else
                    remove("replaceInitialAnnualWithWeeklySubscription")

                if (pricing.optJSONArray("preselect_alternative_billing_period")?.contains(getCookieAppName()) == true)
                    putBoolean("preselectAlternativeBillingPeriod", true)
                else
                    remove("preselectAlternativeBillingPeriod")

                // The first matching flavour wins, so the order of these checks matters. For
                // example, a pdf flavour reads "weekly_pro_plus_trial_pdf".
                val suffix =
                    if (isPdfFlavor())
                        "_pdf"
                    else if (isVideoFlavor())
                        "_video"
                    else if (isBusinessCardsFlavor())
                        "_br"
                    else if (isMicroFlavor() || isFluerFlavor())
                        "_" + flavour
                    else if (isDorderioFlavor())
                        "_dorderio"
                    else if (isFluerBased)
                        "_fluer"
                    else
                        ""

                // When the suffixed key is missing, micro and fluer flavours fall back to their
                // own keys, and all others fall back to 0 (or to 3 for annual).
                putInt(
                    "weeklyFreeTrial",
                    pricing.optInt(
                        "weekly_pro_plus_trial$suffix",
                        when {
                            isMicroFlavor() -> pricing.optInt("weekly_pro_plus_trial_micro", 0)
                            isFluerFlavor() -> pricing.optInt("weekly_pro_plus_trial_fluer", 0)
                            else -> 0
                        }
                    )
                )
                putInt(
                    "monthlyFreeTrial",
                    pricing.optInt(
                        "monthly_pro_plus_trial$suffix",
                        when {
                            isMicroFlavor() -> pricing.optInt("monthly_pro_plus_trial_micro", 0)
                            isFluerFlavor() -> pricing.optInt("monthly_pro_plus_trial_fluer", 0)
                            else -> 0
                        }
                    )
                )
                putInt(
                    "annualFreeTrial",
                    pricing.optInt(
                        "annual_pro_plus_trial$suffix",
                        when {
                            isMicroFlavor() -> pricing.optInt("annual_pro_plus_trial_micro", 3)
                            isFluerFlavor() -> pricing.optInt("annual_pro_plus_trial_fluer", 3)
                            else -> 3
                        }
                    )
                )

                // These fallback trial lengths come from the stripe keys and default to 0, 0 and
                // 7.
                putInt(
                    "weeklyFreeTrialFallback",
                    pricing.optInt(
                        "weekly_pro_plus_trial_stripe",
                        0
                    )
                )
                putInt(
                    "monthlyFreeTrialFallback",
                    pricing.optInt(
                        "monthly_pro_plus_trial_stripe",
                        0
                    )
                )
                putInt(
                    "annualFreeTrialFallback",
                    pricing.optInt(
                        "annual_pro_plus_trial_stripe",
                        7
                    )
                )
                putInt("smallCreditPackAmount", pricing.optInt("credit_pack_1_size", AppConfig.smallLimit))
                putInt("mediumCreditPackAmount", pricing.optInt("credit_pack_2_size", AppConfig.mediumLimit))
                putInt("largeCreditPackAmount", pricing.optInt("credit_pack_3_size", AppConfig.largeLimit))
                // For example, enable_credits true on a PDF-focused app with free PDF imports
                // gives false. The result also chooses "upgradeScrollable-upgrade" or
                // "upgradeScrollable-upgrade-credits" as the offer types.
                val enableCredits = pricing.optBoolean("enable_credits") && !(isPdfFocused() && freePdfImports)
                putBoolean("prefsKeyEnableCredits", enableCredits)
                val upgradeType = "upgradeScrollable-upgrade${if (enableCredits) "-credits" else ""}"
                // A single offer for appKey defaults to one minute. It is removed when absent or
                // when its types is "none".
                val limitedRetentionOffer =
                    pricing.optJSONObject("limited_retention_offer")?.optJSONObject(appKey)
                        ?.parseRetentionOffer(upgradeType, TimeUnit.MINUTES.toMillis(1))
                if (limitedRetentionOffer != null)
                    putString("limitedRetentionOffer", limitedRetentionOffer.toJson())
                else
                    remove("limitedRetentionOffer")
                // Each repeat interval defaults to one day. The list is always written, as an
                // empty JSON list when the array is missing.
                val limitedRetentionIntervals = pricing.optJSONArray("limited_offer_repeat_intervals")?.let { intervals ->
                    ArrayList<LimitedOffer>().apply {
                        intervals.mapNotNullTo(this) {
                            checkUsage()
                            it.parseRetentionOffer(upgradeType, TimeUnit.DAYS.toMillis(1))
                        }
                    }
                } ?: emptyList()
                putString("limitedOfferRepeatIntervals", getGson().toJson(limitedRetentionIntervals, RetentionOfferListTypeToken().type))
            }

            apply()

            // Because the write runs asynchronously, configFile.lastUpdated() may still show the
            // old time right after saveConfig returns.
            scope.launchSafely {
                configFile.update(config.toString())
            }
        }
    }

    private companion object {
        /** Durations are in milliseconds; without any of s, m, h or d the given default applies. */
        fun JSONObject.parseRetentionOffer(types: String, defaultDuration: Long): LimitedOffer? {
            val duration =
                if (!has("s") && !has("m") && !has("h") && !has("d"))
                    defaultDuration
                else {
                    val durationS = TimeUnit.SECONDS.toMillis(optLong("s"))
                    val durationM = durationS + TimeUnit.MINUTES.toMillis(optLong("m"))
                    val durationH = durationM + TimeUnit.HOURS.toMillis(optLong("h"))
                    val durationD = durationH + TimeUnit.DAYS.toMillis(optLong("d"))

                    durationD
                }
            val explicitTypes = optStringOrNull("types") ?: types

            return if (explicitTypes != "none") LimitedOffer(
                explicitTypes,
                optStringOrNull("period") ?: "annual",
                duration,
            ) else null
        }
    }
}
