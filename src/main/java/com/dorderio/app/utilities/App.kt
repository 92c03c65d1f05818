package com.dorderio.app.utilities

import android.content.Context
import android.net.Uri
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.dorderio.app.AppConfig
import com.dorderio.app.BuildConfig
import com.dorderio.businesscards.R
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getPreferences
import com.dorderio.core.base.getString
import com.dorderio.core.base.putString2
import java.util.UUID

/**
 * The apps this app knows about: the maker's own apps, which it links to, promotes and hands work
 * to, and the social networks it shares to and schedules posts on.
 */
enum class App(
    val packageName: String,
    val displayName: String,
    /** Deep-link scheme of the maker's own apps; null for other apps. */
    val scheme: String? = null,
    /** Whether the app is one of the maker's own apps. */
    val ownApp: Boolean = false,
    /** Social networks that can be added as targets in the scheduler. */
    val canSchedule: Boolean = false,
    /** Networks the server can publish to through their API, now or at the scheduled time. */
    val isSchedulable: Boolean = false,
    /** Networks with posts on personal profiles, which other apps cannot post to directly. */
    val hasProfilePosts: Boolean = false,
    /** Networks where the user can follow this app's account while signing in. */
    val canFollow: Boolean = false,
    /** Own apps whose features come with a Pro plan of this app. */
    val isIncludedInPro: Boolean = false,
    @DrawableRes val iconRes: Int = 0,
    /** OAuth log-out page of the networks signed in through a web page; empty for the others. */
    val logOutUrl: String = ""
) {
    THIS(BuildConfig.APPLICATION_ID, "", "dorderiobizc", ownApp = true),
    DORDERIO("com.dorderio", "Dorderio", "dorderio", ownApp = true, isIncludedInPro = true),
    DORDERIO_PRO("com.dorderio.pro", "Dorderio Pro", "dorderiopro", ownApp = true, isIncludedInPro = true),
    PDF_EDITOR("com.dorderio.pdfeditor", "PDF Editor", "dorderiopdf", ownApp = true, isIncludedInPro = true),
    VIDEO_EDITOR("com.dorderio.video", "Video Editor", "dorderiovideo", ownApp = true, isIncludedInPro = true),
    FLUER("com.fluer.app", "Fluer", "fluer", ownApp = true),
    COMMUNICATOR_AI("com.dorderio.communicatorai", "Communicator AI", "communicatorai", ownApp = true),
    IMAGE_AI("com.dorderio.imageai", "Image AI", "imageai", ownApp = true),
    WATT("com.dorderio.watt", "Book Cover Maker", "dorderiowatt", ownApp = true, isIncludedInPro = true),
    KNOWZ("com.knowz.app", "Knowz", "knowz", ownApp = true),
    WE_BRAND("com.dorderio.webrand", "WeBrand", "webrand", ownApp = true),
    FACEBOOK("com.facebook.katana", "Facebook", canSchedule = true, isSchedulable = true, hasProfilePosts = true, canFollow = true, iconRes = R.drawable.source_facebook),
    FACEBOOK_LITE("com.facebook.lite", "Facebook Lite", iconRes = R.drawable.source_facebook),
    FACEBOOK_MESSENGER("com.facebook.orca", "Messenger"),
    INSTAGRAM("com.instagram.android", "Instagram", canSchedule = true, hasProfilePosts = true, canFollow = true, iconRes = R.drawable.source_instagram,
        logOutUrl = "https://www.instagram.com/accounts/logout/"),
    TWITTER("com.twitter.android", "X", canSchedule = true, isSchedulable = true, canFollow = true, iconRes = R.drawable.source_twitter),
    TWITTER_LITE("com.twitter.android.lite", "X Lite", iconRes = R.drawable.source_twitter),
    LINKEDIN("com.linkedin.android", "LinkedIn", canSchedule = true, isSchedulable = true, hasProfilePosts = true, iconRes = R.drawable.source_linkedin,
        logOutUrl = "https://www.linkedin.com/m/logout/"),
    LINKEDIN_LITE("com.linkedin.android.lite", "LinkedIn Lite", iconRes = R.drawable.source_linkedin),
    PINTEREST("com.pinterest", "Pinterest", canSchedule = true, isSchedulable = true, iconRes = R.drawable.source_pinterest,
        logOutUrl = "https://www.pinterest.com/logout/"),
    YOUTUBE("com.google.android.youtube", "YouTube", iconRes = R.drawable.source_youtube),
    WHATSAPP("com.whatsapp", "WhatsApp"),
    WATTPAD("wp.wattpad", "Wattpad"),
    WATTPAD_BETA("wp.wattpad.beta", "Wattpad Beta"),
    GOOGLE_PLUS("com.google.android.apps.plus", "Google+");

    // Names ---------------------------------------------------------------------------------

    /** This app's own name comes from its resources; the others have fixed names. */
    private val label: String
        get() = displayName.ifEmpty { AppBranding.appName() }

    fun displayName(): String = label

    fun appName(): String = label

    val title: String get() = label

    val appLabel: String get() = label

    fun appLabel(): String = label

    val networkName: String get() = label

    /** Title of the sign-in dialog of a network; only Facebook has its own string. */
    @get:StringRes
    val nameRes: Int
        get() = if (this == FACEBOOK || this == FACEBOOK_LITE) R.string.facebook else R.string.app_name

    @get:ColorRes
    val colorRes: Int get() = R.color.accent

    // Keys ----------------------------------------------------------------------------------

    /** Lower-case key used in remote config, analytics and the scheduler API. */
    fun toKey(): String = name.lowercase()

    fun toSerializedName(): String = toKey()

    fun pathName(): String = toKey()

    val appUrlSegment: String get() = toKey()

    val analyticsItemName: String get() = toKey()

    fun analyticsKey(): String = analyticsItemName

    // Packages ------------------------------------------------------------------------------

    fun packageName(): String = packageName

    val packageId: String get() = packageName

    fun packageId(): String = packageName

    fun ownPackage(): String = packageName

    /** The lighter or newer variant to fall back on when this app is missing. */
    fun alternativeApp(): App? = when (this) {
        FACEBOOK -> FACEBOOK_LITE
        TWITTER -> TWITTER_LITE
        LINKEDIN -> LINKEDIN_LITE
        WATTPAD -> WATTPAD_BETA
        DORDERIO -> DORDERIO_PRO
        DORDERIO_PRO -> DORDERIO
        else -> null
    }

    // Installation --------------------------------------------------------------------------

    fun isInstalled(context: Context): Boolean = context.isInstalled(packageName)

    fun isInstalled(fragment: Fragment): Boolean = fragment.context?.let { isInstalled(it) } == true

    fun isInstalledFor(fragment: Fragment): Boolean = isInstalled(fragment)

    fun isInstalledFor(context: Context): Boolean = isInstalled(context)

    /** Installed and enabled; the package check already skips disabled packages. */
    fun isEnabledFor(context: Context): Boolean = isInstalled(context)

    fun isEnabledFor(fragment: Fragment): Boolean = isInstalled(fragment)

    /** Ready to take a hand-off: installed, or this very app. */
    fun isReady(context: Context): Boolean = this == THIS || isInstalled(context)

    fun isAvailable(context: Context): Boolean = isReady(context)

    /**
     * Scheduler networks are available while the server config keeps scheduling to them on (see
     * ConfigRepositoryImpl); the maker's other apps while remote config doesn't switch them off.
     */
    fun isAvailable(): Boolean = if (canSchedule)
        getPreferences().getBoolean("prefsKeySchedulingEnabledTo_$name", this != PINTEREST)
    else
        isEnabled()

    @get:JvmName("getIsAvailable")
    val isAvailable: Boolean get() = isAvailable()

    fun isSupported(): Boolean = isAvailable()

    /** Own apps can be switched off per app in the "apps" section of the remote config. */
    fun isEnabled(): Boolean = when {
        canSchedule -> isAvailable()
        !ownApp -> true
        else -> remoteAppConfig()?.optBoolean("enabled_android", true) ?: true
    }

    private fun remoteAppConfig() = com.dorderio.app.Dorderio.pushData?.optJSONObject("apps")?.optJSONObject(toKey())

    // Posting -------------------------------------------------------------------------------

    val supportsPublishing: Boolean get() = isSchedulable

    val supportsScheduling: Boolean get() = isSchedulable

    val canPostNow: Boolean get() = isSchedulable

    val canPostViaApi: Boolean get() = isSchedulable

    // Links ---------------------------------------------------------------------------------

    /** Web site of an own app; the Fluer site for Fluer, this app's site for the others. */
    private val webUrl: String
        get() = if (this == FLUER) "https://fluer.example/" else AppConfig.baseUrl

    fun storeUrl(): String = "https://play.google.com/store/apps/details?id=$packageName"

    /** Deep link that opens [path] in the app; the store page when the app has no scheme. */
    fun getLaunchUrl(path: String): String = scheme?.let { "$it://${path.removePrefix("/")}" } ?: storeUrl()

    fun buildUrl(path: String, parameters: Map<String, String?> = emptyMap()): String =
        Uri.parse(webUrl + path.removePrefix("/")).buildUpon().apply {
            parameters.forEach { (key, value) -> if (value != null) appendQueryParameter(key, value) }
        }.build().toString()

    /** Store link with a referrer naming the share [reason] and the [network] it is shared on. */
    fun shareLink(reason: String, network: String): String =
        "${storeUrl()}&referrer=${Uri.encode("utm_source=${network.lowercase()}&utm_campaign=${reason.lowercase().replace(' ', '_')}")}"

    fun sharingLinks(reason: String, network: String): String = shareLink(reason, network)

    fun shareText(reason: String, network: String): String = "$label<br/>${shareLink(reason, network)}"

    // OAuth ---------------------------------------------------------------------------------

    /**
     * The state sent with the last authorization request, checked against the redirect. It starts
     * with this app's package and a ':', so a redirect that reaches another of the maker's apps
     * can be passed on to the app that asked (see OAuth2RedirectActivity).
     */
    val stateToken: String?
        get() = getPreferences().getString("prefsKeyStateTokenFor_$name", null)

    fun oAuthState(): String? = stateToken

    /**
     * The server runs the provider's authorization; a fresh state token is stored for the redirect
     * check, with the scope the scheduler config asks for.
     */
    fun getAuthorizeUrl(redirectUrl: String): String {
        val state = "${BuildConfig.APPLICATION_ID}:${UUID.randomUUID()}"
        getPreferences().putString2("prefsKeyStateTokenFor_$name", state)

        return Uri.parse("${AppConfig.baseUrl}load/api/auth/${toKey()}").buildUpon()
            .appendQueryParameter("redirect_uri", redirectUrl)
            .appendQueryParameter("state", state)
            .apply {
                getPreferences().getString("prefsKeySignInScopeFor_$name").takeIf { it.isNotEmpty() }
                    ?.let { appendQueryParameter("scope", it) }
            }
            .build().toString()
    }

    companion object {
        /** All entries; UnlockFeatureViaFluer matches incoming schemes against these. */
        val apps: List<App> get() = entries

        fun allApps(): List<App> = entries

        /** Package names of the maker's apps, so links opened from here skip them. */
        fun packageNames(): Array<String> = entries.filter { it.ownApp && it != THIS }.map { it.packageName }.toTypedArray()

        fun openUrlArgs(): Array<String> = packageNames()

        fun isInstalled(packageName: String, context: Context): Boolean = context.isInstalled(packageName)

        fun isPackageInstalled(packageName: String, context: Context): Boolean = context.isInstalled(packageName)

        /** "key: value", used when listing apps with their states in logs. */
        @JvmStatic
        fun formatEntry(entry: Map.Entry<*, *>): String = "${entry.key}: ${entry.value}"
    }
}
