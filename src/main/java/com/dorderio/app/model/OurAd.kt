/*
 * Holds one advertised app or feature as mapped by Gson, with localized text picked from
 * per-locale maps and a link resolved from several fallbacks. Transient text fields return a value
 * set on them; otherwise they compute it on each read from the maps and the current locale. The
 * link and the CTA text both depend on which App the package name matches.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.cookieAppName
import com.dorderio.app.utilities.locale
import com.dorderio.app.utilities.localeCode
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.formatLanguageParam
import com.dorderio.core.util.iso639LanguageCode
import com.google.gson.annotations.SerializedName

class OurAd {
    companion object {
        const val UPGRADE = "upgrade"
        const val DORDERIO = "dorderio"
        const val AI_WRITE = "ai_write"
        const val AI_IMAGE = "ai_image"
        const val AI_LOGO = "ai_logo"
    }

    @SerializedName("id")
    var adId: String? = null

    /** [adId] under the name the ad list uses. */
    val id: String? get() = adId

    @SerializedName("package_name")
    var packageName: String? = null

    @SerializedName("apple_id")
    var appleId: String? = null

    /** Link treated as a string format with 1. the cookie app name and 2. the formatted app language */
    @SerializedName("url_android_flavor_language")
    var flavorLanguageUrl: String? = null

    /**
     * Null when there is no template; otherwise the cookie app name and the formatted language
     * fill the first and second positional placeholders.
     */
    val flavorUrl: String?
        get() = flavorLanguageUrl?.format(cookieAppName, locale.language.formatLanguageParam())

    @SerializedName("url_android", alternate = ["url"])
    var url: String? = null

    @SerializedName("header")
    var header: String? = null

    @SerializedName("logo_android", alternate = ["logo"])
    var logo: String? = null

    @SerializedName("name")
    private var names: Map<String, String>? = null

    @SerializedName("subtitle")
    private var subtitles: Map<String, String>? = null

    @SerializedName("cta")
    private var ctas: Map<String, String>? = null

    @SerializedName("title")
    private var titles: Map<String, String>? = null

    @SerializedName("description")
    private var descriptions: Map<String, String>? = null

    /**
     * Lookup order: the full key, then the language alone, then "en". With localeCode "en_us" the
     * full key is "en_US"; otherwise it is the ISO 639 language code, an underscore and the
     * country. A locale with language "de" and country "AT" tries "de_AT", then "de", then "en".
     */
    private fun localize(localized: Map<String, String>): String? {
        val locale = locale

        return localized[if (localeCode == "en_us") "en_US" else locale.iso639LanguageCode + "_" + locale.country]
            ?: localized[locale.iso639LanguageCode]
            ?: localized["en"]
    }

    @Transient
    var localizedName: String? = null
        get() = field ?: names?.let { localize(it) }

    @Transient
    var localizedSubtitle: String? = null
        get() = field ?: subtitles?.let { localize(it) }

    /**
     * The learn_more string is the fallback only when the matched app is WE_BRAND; any other app
     * gets null.
     */
    @Transient
    var localizedCta: String? = null
        get() = field ?: ctas?.let { localize(it) } ?:run{
            if (app == App.WE_BRAND) {
                getStringRes(R.string.learn_more)
            } else {
                null
            }
        }

    @Transient
    var localizedTitle: String? = null
        get() = field ?: titles?.let { localize(it) }

    @Transient
    var localizedDescription: String? = null
        get() = field ?: descriptions?.let { localize(it) }

    /**
     * The direct URLs win; only when both are null is a link built from the matched app.
     */
    val link: String?
        get() = flavorUrl ?: url ?: run {
            val referrer: String
            val prefix: String

            if (app == App.WE_BRAND) {
                // A configured enterprise URL ends the lookup early; "&" is removed first and then
                // "?", so "x?&" becomes "x".
                SupportContact.getEnterpriseUrl()?.let { return@run it.removeSuffix("&").removeSuffix("?") }
                prefix = "https://"
                referrer = getStringRes(R.string.dorderio_com_enterprise)
            } else {
                prefix = "market://details?id="
                // With no package name the whole link is null.
                referrer = packageName ?: return@run null
            }

            "$prefix$referrer"
        }

    /**
     * This is a prefix match: the app's package name only has to start with this ad's package
     * name, and the first such entry in App.values() wins.
     */
    val app: App?
        get() = packageName?.let { packageName ->
            App.values().firstOrNull { it.packageName.startsWith(packageName) }
        }
}
