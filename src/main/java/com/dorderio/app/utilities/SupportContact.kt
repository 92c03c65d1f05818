package com.dorderio.app.utilities

import com.dorderio.app.model.Address
import android.net.Uri
import com.dorderio.app.AppConfig
import com.dorderio.app.DialogScreen
import com.dorderio.app.Dorderio
import com.dorderio.app.model.FontFamily
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes

/**
 * How the app names itself to the user and where it sends them for help, legal pages and
 * storage: names come from the app_name resource, links from AppConfig, and counts from the
 * "constants" and "support" objects of the remote configuration with fixed fallbacks.
 */
object SupportContact {

    // Brand names

    val appName: String get() = getStringRes(R.string.app_name)

    fun appName(): String = appName

    val name: String get() = appName

    fun name(): String = appName

    fun displayName(): String = appName

    fun title(): String = appName

    fun notificationTitle(): String = appName

    fun serverName(): String = appName

    fun contactName(): String = appName

    fun brandName(): String = appName

    fun aiAssistantName(): String = appName

    val company: String get() = appName

    fun company(): String = appName

    val contact: String get() = appName

    val billing: String get() = appName

    val productName: String get() = appName

    val PRODUCT_NAME: String get() = appName

    // Contact addresses and links

    val email: String get() = getStringRes(R.string.support_at_app_com)

    val supportEmail: String get() = email

    fun getSupportText(): String = email

    fun siteUrl(): String = AppConfig.brandVariantWebUrl

    val termsOfServiceUrl: String get() = "${AppConfig.webUrl}legal/terms"

    fun termsOfServiceUrl(): String = termsOfServiceUrl

    val privacyPolicyUrl: String get() = "${AppConfig.webUrl}legal/privacy"

    val shutterstockLicenseUrl: String get() = "${AppConfig.webUrl}legal/shutterstock"

    /**
     * The help center configured remotely, or null when the configuration names none.
     */
    fun helpCenterBaseUrl(): String? = support()?.optString("help_center_url")?.takeIf { it.isNotEmpty() }?.withTrailingSlash()

    val helpUrl: String? get() = helpCenterBaseUrl()

    fun helpCenterUrl(): String = helpCenterBaseUrl() ?: "${AppConfig.webUrl}help/"

    fun getEnterpriseUrl(): String? = support()?.optString("enterprise_url")?.takeIf { it.isNotEmpty() }

    /**
     * The host of the web site with a leading dot, appended to a workspace's domain.
     */
    fun domainSuffix(): String = ".${Uri.parse(AppConfig.webUrl).host.orEmpty()}"

    val localeSuffix: String get() = domainSuffix()

    // Setup flow

    /**
     * The placeholder steps of the account setup, in the order shown; the app theme step follows
     * the last one.
     */
    fun setupFlow(): List<DialogScreen> = listOf(
        DialogScreen.SETUP_PLACEHOLDERS_COMPANY,
        DialogScreen.SETUP_PLACEHOLDERS_CONTACT,
        DialogScreen.SETUP_PLACEHOLDERS_LOGOS,
        DialogScreen.SETUP_PLACEHOLDERS_ICONS,
        DialogScreen.SETUP_PLACEHOLDERS_IMAGES,
        DialogScreen.SETUP_PLACEHOLDERS_BACKGROUNDS
    )

    fun setupDialogs(): List<DialogScreen> = setupFlow()

    /**
     * Where a business user's setup starts instead of the user type question.
     */
    object emails {
        fun E2(): DialogScreen = DialogScreen.SETUP_BUSINESS
    }

    // Languages

    /**
     * Language codes offered when the configuration stores no list of its own.
     */
    val SUPPORTED_LANGUAGE_CODES: Set<String> = linkedSetOf(
        "en", "es", "pt", "fr", "de", "it", "nl", "pl", "tr", "ru", "ja", "ko", "zh", "id", "ar"
    )

    /**
     * Two-letter language codes in the order languages are listed.
     */
    val SUPPORTED_LANGUAGE_LANGUAGE_CODES: List<String> = SUPPORTED_LANGUAGE_CODES.map { it.take(2) }

    // Products

    val CREDIT_PACK_SKUS: List<String> = listOf("credits.1.1", "credits.2.1", "credits.3.1")

    val skus: List<String> get() = CREDIT_PACK_SKUS

    fun productIds(): List<String> = listOf(AppConfig.weeklyProductId, AppConfig.monthlyProductId, AppConfig.yearlyProductId)

    fun businessUpsellText(): Int = R.string.unlock_all_templates

    fun regularUpsellText(): Int = R.string.get_pro_plus

    val specialUserIds: List<String>? get() = AppConfig.specialUserIds.map { it.toString() }

    /**
     * Layout ids the configuration limits the app to, or null when every layout is allowed.
     */
    fun allowedLayouts(): Set<String>? = Dorderio.pushData?.optJSONObject("templates")?.optJSONArray("allowed_layouts")?.let { array ->
        (0 until array.length()).mapTo(LinkedHashSet()) { array.optString(it) }
    }

    // Counts shown in marketing copy

    val memberLimit: Int get() = constant("member_limit", 5)

    val teamMemberCount: Int get() = constant("team_member_count", memberLimit)

    /**
     * Friends a subscriber may share an annual plan with.
     */
    fun maxFriendInvites(): Int = constant("max_friend_invites", 4)

    val marketingMaterialCount: Int get() = constant("marketing_material_count", 1000)

    fun customMaterialCount(): Int = constant("custom_material_count", marketingMaterialCount)

    val contactCount: Int get() = constant("marketing_content_count", marketingMaterialCount)

    fun resourceCount(): Int = constant("business_resource_count", marketingMaterialCount)

    val stockVideoMillions: Int get() = constant("stock_video_millions", 1)

    // Media and storage

    /**
     * Output container for a video made from a file with the given extension; the first entry is
     * the default for a blank project.
     */
    val outputExtensions: Map<String, String> = linkedMapOf(
        "mp4" to "mp4",
        "m4v" to "mp4",
        "mov" to "mp4",
        "3gp" to "mp4",
        "webm" to "webm",
        "mkv" to "mp4",
        "gif" to "mp4"
    )

    /**
     * S3 host formats by bucket region; "%s" takes the bucket.
     */
    val bucketUrlFormats: Map<String, String> get() = StorageRegions.bucketUrlFormats

    val formatByBucket: Map<String, String> get() = bucketUrlFormats

    /**
     * Hosts that serve a master bucket's files directly, by bucket.
     */
    val bucketUrlPrefixes: Map<String, String>
        get() = masterBuckets().associateWith { "https://$it" }

    val baseUrlByMasterBucket: Map<String, String>
        get() = masterBuckets().associateWith { "https://$it/" }

    /**
     * Template thumbnail paths by bucket key; "%s" takes the product type.
     */
    val titlesByBucketKey: Map<String, String>
        get() = masterBuckets().associateWith { bucket -> "${hostOf(bucket)}/templates/%s/" }

    /**
     * Editor thumbnail paths by product type.
     */
    val titlesByProductType: Map<String, String>
        get() = listOf("design", "video", "pdf").associateWith { "${AppConfig.uploadUrl}/editor/$it/" }

    val imageHosts: Map<String, String>
        get() = masterBuckets().associateWith(::hostOf)

    /**
     * Path pieces that mark a format thumbnail URL.
     */
    val urlFragments: Map<String, String> = mapOf("formats" to "/formats/", "thumbnails" to "/format_thumbnails/")

    // Fonts

    /**
     * The device's own families, which every text element can use without a download.
     */
    val fontFamilies: List<FontFamily> by lazy {
        listOf("sans-serif", "serif", "monospace").map { FontFamily(it) }
    }

    // Taxes

    /**
     * Countries (alpha-2 and alpha-3) whose business tax details depend on the state.
     */
    val taxRequirements: Map<String, Address.TaxRequirement> = listOf("US", "USA", "CA", "CAN", "IN", "IND", "BR", "BRA")
        .associateWith { Address.TaxRequirement(stateBasedForBusiness = true) }

    private fun masterBuckets(): List<String> =
        listOf(Uri.parse(AppConfig.s3BucketUrl).pathSegments.firstOrNull(), AppConfig.uploadBucket).filterNotNull().distinct()

    private fun hostOf(bucket: String): String =
        String.format(bucketUrlFormats[bucket.toBucketName()] ?: StorageRegions.DEFAULT_FORMAT, bucket)

    private fun support() = Dorderio.pushData?.optJSONObject("support")

    private fun constant(key: String, fallback: Int): Int =
        Dorderio.pushData?.optJSONObject("constants")?.optInt(key, fallback) ?: fallback

    private fun String.withTrailingSlash() = if (endsWith("/")) this else "$this/"
}
