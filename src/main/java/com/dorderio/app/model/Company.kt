/*
 * Represents a workspace company that is built from the server's company JSON, whose nested
 * "features" arrays, metadata and dates are turned into plan flags and a customisation-trial
 * expiry time. Parent companies are parsed recursively with the same constructor. The companion
 * parses each parent's "initial_config" previews into template collections and caches them in
 * Cache.companyFieldMaps by company id. store() must run before fetchPreviewCollections() can read
 * from disk, because store() moves every parent's initial config into its own file and strips it
 * from the JSON it saves in preferences.
 */
package com.dorderio.app.model

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.CrashReporter
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.isCompanyAdmin
import com.dorderio.app.utilities.jsonArrayToMap
import com.dorderio.app.utilities.jsonArrayToStrings
import com.dorderio.app.utilities.mapJsonArrayTo
import com.dorderio.businesscards.R
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getFilesDir
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.hexToColor
import com.dorderio.core.base.isNougatOrLater
import com.dorderio.core.base.putString2
import com.dorderio.core.util.capitalizedIndependent
import com.dorderio.core.util.containsValue
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.toRoleSuffix
import com.dorderio.core.util.withDispatcher
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException

/**
 * Only the constructor properties take part in the generated equals, hashCode and copy, so
 * formatsSortOrder, declared in the body, is neither compared nor copied.
 */
data class Company(
    val id: Long,
    val name: String,
    val domain: String,
    val logoUrl: String? = null,
    val accentColor: Int? = null,
    var plan: String? = null,
    var hasAccountManager: Boolean? = false,
    var hasAnimation: Boolean? = true,
    var hasBackgroundRemover: Boolean? = true,
    var hasAiFeatures : Boolean? = true,
    var hasPdfImport: Boolean? = true,
    var hasMarketplace: Boolean? = true,
    var hasShutterstock: Boolean? = true,
    var allowsUpselling: Boolean? = false,
    var allowsCustomFormats: Boolean? = true,
    var parentCompanies: List<Company>? = null,
    var mlsSearchTypes: Map<String, String>? = null,
    var mlsTitleFields: List<String>? = null,
    var mlsSubtitleFields: List<String>? = null,
    var customizationTrialExpiryMs: Long? = null,
    var customizationInProgress: Boolean = false,
    var paymentExpired: Boolean = false,
    var deleted: Boolean = false,
    var `public`: Boolean = false,
    var metadata: JSONObject? = null,
    var previewCollections: Map<String, TemplateCollection2>? = null
) {
    /** The order the company set for its format sections; null keeps the stored order. */
    @com.google.gson.annotations.SerializedName("formats_sort_order")
    var formatsSortOrder: String? = null

    /** The company's [id], under the name most callers read it by. */
    val companyId: Long get() = id

    /**
     * The plan has no seat limit: a company with an account manager has none (as the seat limit
     * in [Cache.defaultLimit] has it); null while that is unknown.
     */
    val unlimitedSeats: Boolean? get() = hasAccountManager

    /** The company is on the business plan (pro_team is stored as business). */
    val business: Boolean get() = plan == "business"

    /** Loads this company again from the server and stores it; null when that failed. */
    suspend fun fetchDetails(): Company? = Dorderio.repository.fetchCompany(id).second

    /**
     * Throws JSONException when "id", "name" or "domain" is missing. Each feature flag is passed
     * explicitly, so the primary constructor's defaults never apply here. With no "features"
     * object, a flag without an elvis fallback becomes null, and a flag with ?: false becomes
     * false.
     */
    @Throws(ParseException::class, JSONException::class)
    constructor(joCompany: JSONObject, individual: Boolean = false, parsePreviewCollections: Boolean = false) : this(
        joCompany.getLong("id"),
        joCompany.getString("name"),
        joCompany.getString("domain"),
        joCompany.optStringOrNull("logo"),
        joCompany.optJSONObject("white_label_configuration")?.optJSONObject("colors")?.optStringOrNull("highlight")?.hexToColor(),
        plan = joCompany.optStringOrNull("subscription_plan")?.let {
            // A plan of "pro_team" is stored as "business", so the business property and the plan
            // checks below treat both the same way.
            if (it == "pro_team")
                "business" // Treated as Business
            else
                it
        },
        hasAccountManager = joCompany.optBoolean("has_account_manager"),
        hasAnimation = joCompany.optJSONObject("features")?.optJSONArray("white_label")?.containsValue("show_animation"),
        hasBackgroundRemover = joCompany.optJSONObject("features")?.optJSONArray("brand_assets")?.containsValue("background_remover"),
        hasAiFeatures = joCompany.optJSONObject("features")?.optJSONArray("extended_editing")?.containsValue("ai_write"),
        hasPdfImport = joCompany.optJSONObject("features")?.optJSONArray("my_designs")?.containsValue("create_from_pdf") ?: false,
        hasMarketplace = joCompany.optJSONObject("features")?.optJSONArray("white_label")?.containsValue("show_marketplace"),
        hasShutterstock = joCompany.optJSONObject("features")?.let {
            // The feature array and flag name come from the "shutterstock" section of push data.
            // With no push data this falls back to white_label/show_marketplace, so the result
            // then equals hasMarketplace.
            it.optJSONArray(Dorderio.pushData?.optJSONObject("shutterstock")?.optStringOrNull("feature_name") ?: "white_label")
                ?.containsValue(Dorderio.pushData?.optJSONObject("shutterstock")?.optStringOrNull("flag_name") ?: "show_marketplace")
        },
        allowsUpselling = joCompany.optJSONObject("features")?.optJSONArray("users")?.containsValue("allows_user_upselling") ?: false,
        allowsCustomFormats = joCompany.optJSONObject("features")?.optJSONArray("my_designs")?.containsValue("create_from_blank") ?: false,
        parentCompanies = joCompany.optJSONArray("parent_companies")?.let { ja ->
            mutableListOf<Company>().apply {
                // Parents inherit the child's individual flag. A parent's preview collections are
                // parsed only when the parent is public and the child is a customisation preview
                // without an account manager.
                ja.mapJsonArrayTo(this) {
                    Company(it, individual, it.optBoolean("is_public_company") && joCompany.optBoolean("is_customisation_preview") && !joCompany.optBoolean("has_account_manager"))
                }
            }
        },
        metadata = joCompany.optJSONObject("metadata"),
        mlsSearchTypes = joCompany.optJSONObject("metadata")?.optJSONArray("search_keys")
            ?.let { jsonArrayToMap(it, "key", "label") },
        mlsTitleFields = joCompany.optJSONObject("placeholders_configuration")?.optJSONObject("feed")
            ?.optJSONObject("display_fields")?.optJSONArray("primary")?.let { jsonArrayToStrings(it) },
        mlsSubtitleFields = joCompany.optJSONObject("placeholders_configuration")?.optJSONObject("feed")
            ?.optJSONObject("display_fields")?.optJSONArray("secondary")?.let { jsonArrayToStrings(it) },
        customizationTrialExpiryMs = if (!joCompany.optBoolean("is_customisation_preview")) null else {
            // The expiry is created_at plus preview_period minutes. For example, a created_at of
            // 10:00 UTC and a preview_period of 60 give 11:00 UTC. A missing preview_period adds
            // 0.
            try {
                Calendar.getInstance().apply {
                    var createdAt = joCompany.optString("created_at")

                    if (!isNougatOrLater) {
                        createdAt = createdAt.trim().replace(":", "")
                        createdAt = createdAt.trim()
                    }

                    // A created_at that does not parse throws ParseException, which is caught
                    // below and leaves the expiry null, so hasTrialExpiry turns false.
                    time = DATE_FORMAT.parse(createdAt)
                    add(Calendar.MINUTE, joCompany.optInt("preview_period"))
                    // Setting the zone after the time keeps the same instant, so timeInMillis does
                    // not change.
                    timeZone = TimeZone.getTimeZone("UTC")
                }.timeInMillis
            } catch (e: Throwable) {
                // Cancellation is rethrown so that catching Throwable does not swallow coroutine
                // cancellation. Every other failure is logged and yields null.
                if (e is CancellationException) throw e
                logThrowable(6, e)
                null
            }
        },
        customizationInProgress = joCompany.optBoolean("customisation_started"),
        paymentExpired = if (!individual || joCompany.has("subscription_plan")) {
            // Past due only counts if the cached company is already marked as expired
            (joCompany.optJSONObject("payment_notifications")
                ?.optBoolean("is_past_due")
                ?: individual) &&
                Cache.companies
                    ?.find { it.id == joCompany.getLong("id") }
                    ?.paymentExpired == true
        } else true,
        deleted = joCompany.optBoolean("is_deleted"),
        `public` = joCompany.optBoolean("is_public_company"),
        previewCollections = if (!parsePreviewCollections) null else
            Cache.companyFieldMaps[joCompany.getLong("id")] ?: kotlin.run {
                // Collections already cached for this id are reused. Otherwise they are parsed
                // from publish_configuration.initial_config, and that parse also fills the cache.
                joCompany.optJSONObject("publish_configuration")?.optJSONObject("initial_config")?.let { with(Companion) { it.parsePreviewCollections(joCompany.getLong("id")) } }
            }
    )

    companion object {
        // On Nougat and later, "XXX" accepts offsets such as +02:00 or Z. Earlier releases use
        // "Z", the RFC 822 form such as +0200.
        val DATE_FORMAT = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss" +
            if (isNougatOrLater)
                "XXX"
            else
                "Z",
            Locale.US
        )

        // The JSON key is the layout id and its value is the image URL. A key that is not numeric
        // throws NumberFormatException, which the per-campaign catch in parsePreviewCollections
        // absorbs.
        private fun parseLayoutFormatFrom(jCollection: JSONObject, layoutId: String): LayoutFormat =
            LayoutFormat().apply {
                id = layoutId.toLong()
                imageUrl = jCollection.getString(layoutId)
            }

        // Throws JSONException when "id", "thumbnail", "format_size" or either dimension is
        // missing. The caller treats that as a failure of the whole campaign.
        private fun parseTemplate(joTemplate: JSONObject): BrandKitImage2 {
            val size = joTemplate.getJSONObject("format_size")

            return BrandKitImage2(
                joTemplate.getLong("id"),
                joTemplate.getString("thumbnail"),
                Size(size.getDouble("width"), size.getDouble("height"))
            )
        }

        // There is one file per company id in the app's files directory.
        // ensureParentCompanyConfigs writes it and fetchPreviewCollections reads it.
        fun getConfigFile(id: Long) = File(getFilesDir(), "industry_config_${id}.json")

        // Returns null when there is no "previews" or no "all_campaigns". Each campaign is parsed
        // on its own, so one bad campaign is skipped and reported while the rest are kept. The
        // resulting map, which can be empty, is cached under id.
        fun JSONObject.parsePreviewCollections(id: Long) : Map<String, TemplateCollection2>? {
            return (optJSONObject("previews")?.let {
                mutableMapOf<String, TemplateCollection2>().run {
                    it.optJSONObject("all_campaigns")?.let { jAll ->
                        jAll.keys().forEach { campaignId ->
                            try {
                                jAll.getJSONObject(campaignId).let { jCampaign ->
                                    this[campaignId] = TemplateCollection2(
                                        jCampaign.getJSONArray("templates").mapJsonArrayTo(mutableListOf(), ::parseTemplate),
                                        jCampaign.getJSONObject("formats").let { jLayouts ->
                                            jLayouts.keys().asSequence().map { parseLayoutFormatFrom(jLayouts, it) }.toList()
                                        }
                                    )
                                }
                                // A null here marks success, so the following ?.let reports only a
                                // caught failure.
                                null
                            } catch (e: Throwable) {
                                // Cancellation is rethrown. Any other error is logged, returned,
                                // and then recorded by CrashReporter.
                                if (e is CancellationException) throw e

                                logThrowable(5, e)
                                e
                            }?.let { CrashReporter.recordThrowable(it) }
                        }

                        // The cache holds this same mutable map, not a copy.
                        Cache.companyFieldMaps[id] = this
                        this
                    }
                }
            })
        }
    }

    /**
     * The result is the domain with SupportContact.localeSuffix appended.
     */
    val localizedDomain get() = "$domain${SupportContact.localeSuffix}"

    /**
     * Runs on the IO dispatcher and yields null unless getPublicParentCompany finds a parent. The
     * parent's in-memory collections are used first. Otherwise the collections are read from its
     * config file.
     */
    suspend fun fetchPreviewCollections(): Map<String, TemplateCollection2>?  = withDispatcher(ioDispatcher) {
        getPublicParentCompany()?.let { parent ->
            parent.previewCollections ?: run {
                val file = getConfigFile(parent.id)
                // With no file, for example when store() never ran for this parent, the result is
                // null. That null is stored on the parent, so the next call tries the file again.
                if (file.exists())
                    JSONObject(file.readText()).parsePreviewCollections(parent.id)
                else
                    null
            }.also {
                // The result is cached on the parent object, so later calls through the same
                // parent skip the file read.
                parent.previewCollections = it
            }
        }
    }

    /**
     * The parent configs are moved out first, so the string saved under
     * prefsKeyCompanyByIdFor_<id> no longer carries the bulky initial_config objects. The company
     * is cached in memory before the preference write.
     */
    suspend fun store(joCompany: JSONObject) = withDispatcher(ioDispatcher) {
        joCompany.ensureParentCompanyConfigs()
        Cache.companiesById?.set(id, this@Company)
        getDefault().putString2("prefsKeyCompanyByIdFor_$id", joCompany.toString())
    }

    // Moves each parent's initial config out of the JSON into its own config file
    private fun JSONObject.ensureParentCompanyConfigs() {
        // Recurses through parents of parents but stops at id 1: that company gets no file, and
        // its own parents are not visited.
        optJSONArray("parent_companies")?.let { jaParents ->
            (0 until jaParents.length()).mapNotNull { jaParents.optJSONObject(it) }
                .forEach { jParent ->
                    val parentId = jParent.getLong("id")
                    if (parentId != 1L) {
                        jParent.optJSONObject("publish_configuration")?.optJSONObject("initial_config")?.let { initialConfig ->
                            try {
                                // A write failure is logged and leaves initial_config in the JSON,
                                // so the saved company still carries it.
                                getConfigFile(parentId).writeText(initialConfig.toString())
                                // This runs only after the file write succeeds, so the config is
                                // never dropped from both places.
                                jParent.getJSONObject("publish_configuration").remove("initial_config")
                            } catch (e: Throwable) {
                                if (e is CancellationException)
                                    throw e

                                logThrowable(6, e)
                            }
                        }

                        // Goes one level up to handle the grandparents' configs.
                        jParent.ensureParentCompanyConfigs()
                    }
                }
        }
    }

    /** The company this one belongs to: the first of [parentCompanies], null for a top-level company. */
    fun parentCompany(): Company? = parentCompanies?.firstOrNull()

    /**
     * A company with an account manager, or on any plan other than business, gets null. Otherwise
     * the result is the first public parent whose id is not 1.
     */
    fun getPublicParentCompany() =
        if (hasAccountManager == true || plan != "business") null
        else parentCompanies?.find {
            it.id != 1L && it.public
        }

    /**
     * A null plan and "pro" both show the pro_plus string resource. Any other plan shows its name
     * passed through capitalizedIndependent.
     */
    fun getPlanDisplayName() =
        plan?.takeIf { it != "pro" }?.capitalizedIndependent() ?: R.string.pro_plus.getStringRes()

    /**
     * The model "subscription" is always granted. userRoles defaults to the roles saved in
     * preferences, and ownsContent passes an empty set so that only company-level grants count.
     */
    fun hasModelAccess(model: String, userRoles: Set<String> = getDefault().getStringSet("prefsKeyRoles")): Boolean {
        if (model == "subscription")
            return true

        // Get model access for this company
        val rolesForCompany = if (id != 1L) Dorderio.pushData?.optJSONObject("shutterstock")?.optJSONObject("models")?.optJSONArray("role_based") else null
        // For company 1 both lists stay null, so only the role branch below can grant access.
        val companyModels = if (id != 1L)
            Dorderio.pushData?.optJSONObject("shutterstock")?.optJSONObject("models")?.optJSONArray("company")
        else
            null

        // Only the first matching branch runs, so a company-level denial does not fall through to
        // the role check. For example, with id 5, no push data and plan "business", the model
        // "business" is granted because the plan matches when case is ignored.
        return when {
            // Models that are not role based are granted per company
            id != 1L && (rolesForCompany == null || !rolesForCompany.containsValue(model)) -> {
                (if (hasAccountManager == true)
                    companyModels?.optString(1, null)?.let { model == it }
                else
                    companyModels?.containsValue(model)) ?: plan.equals(model, true)
            }

            ("ROLE_" + model.toRoleSuffix()).let { role -> userRoles.contains(role) && (role != "ROLE_PRO" || plan == null || plan.equals(model, true)) } -> true

            else -> false
        }
    }

    /** Whether the workspace grants its content models by role; null until its details hold that setting. */
    val roleBasedContent: Boolean?
        get() = metadata?.takeIf { it.has("role_based_content") }?.optBoolean("role_based_content")

    /** Whether the workspace itself holds the content model [model], whatever the user's roles. */
    fun ownsContent(model: String) = hasModelAccess(model, emptySet())

    /**
     * This is true only for business companies without an account manager that have a public
     * parent other than id 1.
     */
    fun hasPublicParent() = getPublicParentCompany() != null

    /**
     * This holds only for customisation previews whose created_at parsed.
     */
    val hasTrialExpiry
        get() =
            customizationTrialExpiryMs != null

    /**
     * The result is false when there is no expiry. Otherwise it compares the expiry with the
     * current wall-clock time.
     */
    val isTrialExpired
        get() =
            customizationTrialExpiryMs?.let { it < System.currentTimeMillis() } == true

    /**
     * The result is false when metadata is missing or lacks "can_rename".
     */
    fun canRename() = metadata?.optBoolean("can_rename") == true

    /** The workspace still has to be given its own name and address (see UpdateWorkspace) */
    fun needsUpdate() = canRename()

    val companyName: String get() = name

    /** The workspace address, the part before the web host */
    val subdomain: String get() = domain

    /** For a parent company that stands for an industry: the industry's key, its [domain]. */
    val industry: String get() = domain

    val logo: String? get() = logoUrl

    /**
     * Both a null and an empty logo URL count as missing.
     */
    fun isLogoMissing() = logoUrl.isNullOrEmpty()

    /**
     * A null plan gives null, not the pro_plus fallback that getPlanDisplayName uses.
     */
    fun planName() = plan?.let { getPlanDisplayName() }

    /**
     * The JVM name keeps this getter from clashing with the getPublicParentCompany() function,
     * which has the same JVM signature.
     */
    @get:JvmName("publicParent")
    val publicParentCompany: Company? get() = getPublicParentCompany()

    /** A paid plan in good standing; the "workspace" plan is no paid plan */
    val hasActivePlan: Boolean
        get() = plan != null && plan != "workspace" && !paymentExpired

    /** Members may not upgrade the plan themselves: the company allows no upselling. */
    val selfUpgradeDisabled: Boolean
        get() = allowsUpselling != true

    /** The company's paid plan is shared by its members. */
    fun isSharedSubscription(): Boolean = plan != null && plan != "workspace"

    /** The user may manage the company's billing: company admins may. */
    fun canManageBilling(): Boolean = isCompanyAdmin()

    /** A paid plan whose payment is past due */
    val hasPendingPlan: Boolean
        get() = plan != null && plan != "workspace" && paymentExpired

    /** A workspace created from a company customisation preview. */
    val isCustomizationCompany: Boolean
        get() = hasTrialExpiry

    /** A workspace whose customisation has been started. */
    val hasCustomization: Boolean
        get() = customizationInProgress
}
