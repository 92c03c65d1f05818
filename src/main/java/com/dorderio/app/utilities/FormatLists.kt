package com.dorderio.app.utilities

import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.app.model.FormatSection
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Size
import com.dorderio.app.model.UnitFilter
import com.dorderio.core.base.prefs
import com.dorderio.core.util.optStringOrNull
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * The user's own format lists and orders (kept in the account preferences as JSON), the unit and
 * size conversions of formats, and settings of the pricing config.
 */

// Stored lists -----------------------------------------------------------------------------------

/** The custom formats the user made, newest first (prefsKeyCustomFormats). */
fun customFormats(): MutableList<LayoutFormat> {
    val json = userPreferences().getString("prefsKeyCustomFormats", null) ?: return mutableListOf()
    return try {
        Gson().fromJson<MutableList<LayoutFormat>>(json, object : TypeToken<MutableList<LayoutFormat>>() {}.type) ?: mutableListOf()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        mutableListOf()
    }
}

/** The section that holds the user's custom [formats], under the "CUSTOM_FORMATS" key and its name ("Custom"). */
fun customFormatsCollection(formats: List<LayoutFormat>): FormatSection = FormatSection().apply {
    stringId = FormatSection.CUSTOM_FORMATS_KEY
    name = localizedName
    this.formats = formats
}

/** The loaded formats of [size] given in [unit]. */
fun formatsMatching(size: Size, unit: String): List<LayoutFormat> =
    Dorderio.formatsRepository.getAllFormats().filter { it.width == size.width && it.height == size.height && it.unit.equals(unit, true) }

/** The collection keys in the order the user arranged them; empty while none is stored. */
fun collectionOrder(): MutableList<String> = "COLLECTION_ORDER".getStringList()

/** The format sections in the order the user arranged them; empty while none is stored. */
fun getFormatOrder(): MutableList<String> = "FORMAT_ORDER".getStringList()

/** The order of the formats inside the section with this id. */
fun String.getKeyOrder(): MutableList<String> = getStringList()

/** The unit filter picked on the formats screen; all sizes when none is picked. */
fun getSelectedUnitFilter(): UnitFilter = Cache.unitFilter ?: UnitFilter.ALL_SIZES

/** The grid layout offered first: two columns without margins. */
fun defaultGridLayout(): JSONObject = JSONObject().put("columns", 2).put("rows", 2).put("margin", 0).put("padding", 0)

/** Key of this app's content categories on the get-started screen. */
val contentKey: String get() = cookieAppName

// Units ------------------------------------------------------------------------------------------

/** Inches per unit of the units formats are measured in; pixels depend on the dpi. */
private fun inchesPer(unit: String): Double? = when (unit.lowercase()) {
    "in", "inch", "inches" -> 1.0
    "mm" -> 1 / 25.4
    "cm" -> 1 / 2.54
    "pt" -> 1 / 72.0
    "mils", "mil" -> 1 / 1000.0
    else -> null
}

/** [value] in [unit] as pixels at [dpi]; pixels stay as they are. */
fun convertToPixels(value: Number, unit: String, dpi: Number): Double =
    inchesPer(unit)?.let { value.toDouble() * it * dpi.toDouble() } ?: value.toDouble()

fun convertUnit(value: Number, unit: String?, dpi: Number): Double = convertToPixels(value, unit ?: "px", dpi)

// Pricing config ---------------------------------------------------------------------------------

private fun pricingConfig(): JSONObject? = Dorderio.pushData?.optJSONObject("pricing")

/** The product ids the pricing config lists under [key], or [default] when it lists none. */
fun configList(key: String, default: List<String>): List<String> =
    pricingConfig()?.optJSONArray(key)?.let { array -> (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotEmpty) } }
        ?.takeIf { it.isNotEmpty() } ?: default

fun configuredSkus(key: String, default: List<String>): List<String> = configList(key, default)

/** The products the user bought on Google Play (prefsKeyPurchasedProducts). */
fun getPurchasedProducts(): Set<String> = prefs().getStringSet(AppConfig.PREFS_KEY_PURCHASED_PRODUCTS, null) ?: emptySet()

/**
 * Why the user would get a discount offer now: "lapsed" after a subscription ran out, "free" for
 * users who never had one; "subscribed" users get none. A change while an offer waits cancels it.
 */
fun discountOfferReason(): String {
    val expiry = userPreferences().getLong(AppConfig.PREFS_KEY_SUBSCRIPTION_EXPIRATION, 0L)
    return when {
        hasSubscription() -> "subscribed"
        expiry > 0L -> "lapsed"
        else -> "free"
    }
}

/** How many logos the digital card logo search shows ("digital_card" config). */
fun getLogoLimit(): Int = Dorderio.pushData?.optJSONObject("digital_card")?.optInt("logo_dev_limit", 10) ?: 10

/** The background removal endpoint, from the config or the company's own; "%s" takes the company id. */
fun backgroundRemovalEndpoint(): String {
    val endpoint = Dorderio.pushData?.optJSONObject("background_remover")?.optStringOrNull("endpoint")
        ?: "brand/companies/%s/background-removal"
    return if ('%' in endpoint) String.format(endpoint, companyId()) else endpoint
}

val backgroundRemovalEndpoint: String get() = backgroundRemovalEndpoint()

// PDF rights -------------------------------------------------------------------------------------

/** The user confirmed holding the rights to all fonts of future PDF imports. */
fun hasPdfFontsRights(): Boolean = userPreferences().getBoolean(AppConfig.PREFS_KEY_HAS_ALL_FUTURE_PDF_FONTS_RIGHTS, false)

val hasAcceptedPdfTerms: Boolean get() = userPreferences().getBoolean(AppConfig.PREFS_KEY_ACCEPTED_PDF_TERMS, false)

/** Imported PDFs keep their own fonts (added on the server), which needs the font rights confirmed. */
val hasAdvancedFonts: Boolean get() = hasPdfEditorTool() && hasProAccess()

// HTTP -------------------------------------------------------------------------------------------

private val baseClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(35, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .writeTimeout(35, TimeUnit.SECONDS)
        .callTimeout(1, TimeUnit.MINUTES)
        .build()
}

/** The app's HTTP client; clients with other settings are built from it so they share its pool. */
fun baseOkHttpClient(): OkHttpClient = baseClient

fun httpClient(): OkHttpClient = baseClient

/**
 * The active company's layout formats whose width, height and unit are exactly those of [size] in
 * [unit], in the order the formats repository lists them.
 */
fun matchingLayoutFormats(size: com.dorderio.app.model.Size, unit: String): List<LayoutFormat> =
    Dorderio.sharedFormatsRepository.getLayoutFormats().filter {
        it.unit == unit && it.width == size.width && it.height == size.height
    }
