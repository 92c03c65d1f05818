package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * The single-purpose apps built from this code, each named by the part of the build flavour after
 * the base app name (e.g. "dorderioBizc" is [BIZC]). Each one centres on a few template
 * collections (campaign keys) and the formats in them. The "micro_apps" object of the remote
 * config may replace the lists and switch an app's parts, keyed by the app's name in lower case.
 */
enum class MicroApp(
    private val defaultKeys: List<String>,
    private val defaultFormatKeys: List<String>,
    private val printable: Boolean = true
) {
    BIZC(listOf("business_cards"), listOf("business_card", "business_cards")),
    LOGO(listOf("logos"), listOf("logo", "logos"), printable = false),
    COLL(listOf("COLLAGE_COLLECTION", "collages"), listOf("collage")),
    PSTC(listOf("greeting_cards", "postcards"), listOf("greeting_card", "postcard")),
    CERT(listOf("certificates"), listOf("certificate")),
    PRES(listOf("presentations"), listOf("presentation"), printable = false),
    WATT(listOf("book_covers"), listOf("book_cover")),
    SOMP(listOf("social_media_set"), listOf("social_media_post"), printable = false);

    private val config: JSONObject?
        get() = Dorderio.pushData?.optJSONObject("micro_apps")?.optJSONObject(name.lowercase(Locale.ROOT))

    private fun configList(key: String, default: List<String>): List<String> =
        config?.optJSONArray(key)?.toList() ?: default

    /**
     * Keys of the template collections (campaigns) this app is about.
     */
    val keys: List<String> get() = configList("campaign_keys", defaultKeys)

    /**
     * Keys of the formats this app makes.
     */
    val formatKeys: List<String> get() = configList("format_keys", defaultFormatKeys)

    fun campaignKeys(): List<String> = keys

    fun formatCategories(): List<String> = formatKeys

    /**
     * Sections the app may show: its collections and its formats.
     */
    val allowedSections: List<String> get() = keys + formatKeys

    /**
     * False once the configuration switches the app off.
     */
    val isAvailable: Boolean get() = config?.optBoolean("enabled_android", true) ?: true

    /**
     * Apps whose designs are not printed leave the print options out.
     */
    fun hidesPrint(): Boolean = !(config?.optBoolean("print", printable) ?: printable)

    /**
     * Whether the create screen has a tab with all formats besides the app's own.
     */
    fun hasAllTab(): Boolean = config?.optBoolean("all_tab", true) ?: true

    /** The app this micro app is also published as on its own (same name), null when there is none. */
    val app: App? get() = App.values().firstOrNull { it.name == name }

    private fun JSONArray.toList(): List<String> = (0 until length()).map { optString(it) }
}

/**
 * The micro app this build is, or null for the main app.
 */
val microApp: MicroApp? get() = currentMicroApp()

fun isMicroApp(): Boolean = microApp != null

fun isMicroFlavor(): Boolean = isMicroApp()

fun isMainApp(): Boolean = microApp == null
