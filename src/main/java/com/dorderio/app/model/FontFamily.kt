/*
 * Holds a font family's style names and weights, and converts to and from JSON with Gson. Each
 * style key splits into a width before the first '-' and the style name after it, and its weight
 * comes from fontWeight. closestStyleFor and styleFor pick a style by weight, italic and width,
 * and return only the part after '-'. clone round-trips through JSON, retries a different way on a
 * duplicate-key error, and otherwise copies fields by hand. The companion searches several font
 * registries in a fixed order.
 */
package com.dorderio.app.model

import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.fontWeight
import com.dorderio.core.base.gson
import com.dorderio.core.util.error
import com.dorderio.core.util.toJson
import com.dorderio.core.util.verbose
import com.dorderio.core.util.warn
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlin.math.abs

open class FontFamily(
    @SerializedName("family") val familyName: String
) : Cloneable {

    @SerializedName("id") var remoteId: Long? = null

    /**
     * Only the keys are read by the lookups below, and weights is rebuilt from them on every
     * access.
     */
    open var styles: MutableMap<String, String> = mutableMapOf()

    /** Style names mapped to their font weight. */
    val weights: Map<String, Int>
        get() = styles.keys.associateWithTo(mutableMapOf()) { it.fontWeight }

    @SerializedName("b") var bold: Boolean = false
    @SerializedName("missing") var missing: Boolean = false
    @SerializedName("context") var context: BrandKitContext? = null
    /**
     * Gson skips transient fields, so a clone made through JSON has source set to null.
     */
    @Transient var source: BrandKitFont? = null
    val hasContext: Boolean get() = context != null

    /**
     * Equality and hash use familyName alone, so families with different styles still match in
     * sets and maps, but a subclass instance never equals a plain FontFamily.
     */
    override fun hashCode() = familyName.hashCode()

    override fun equals(other: Any?) =
        if (this === other)
            true
        else if (other?.javaClass != javaClass)
            false
        else (other as FontFamily).familyName == familyName

    /**
     * Finds the closest match for the desired values within the actual styles supported by this font family.
     *
     * Prefers an exact match or first closest style, including the italic or width restriction if possible.
     */
    fun closestStyleFor(weight: Int, italic: Boolean = false, oblique: Boolean = false, width: String? = null): String {
        if (styles.isEmpty())
            return "Regular"

        // A single style is returned whatever weight, italic or width was asked for.
        if (styles.size == 1)
            return styles.keys.first().substringAfter('-')

        val allWeights = weights

        var searchedStyles: Map<String, Int> /* style to weight */ = allWeights
        verbose("searchedStyles: $searchedStyles")

        // With oblique set, only names containing "obl" pass; otherwise the name's italic-or-obl
        // flag must equal italic. A null width lets every width prefix through.
        searchedStyles = HashMap(searchedStyles
            .filterKeys {
                (if (oblique) it.contains("obl", true) else italic == (it.contains("italic", true) || it.contains("obl", true))) &&
                width?.let { width -> it.substringBefore('-', "").equals(width, true) } != false
            })

        verbose("filteredByItalic: $searchedStyles")

        // If the filters remove every style, italic and width are dropped and the search runs over
        // all weights.
        searchedStyles = searchedStyles.takeIf { it.isNotEmpty() } ?: allWeights
        var foundStyle: String? = null
        var closestWeightDiff = Int.MAX_VALUE

        // The smallest distance wins, and strict < keeps the first of a tie: asking 600 from 300
        // and 700 gives 700 (distance 100), and asking 500 from 400 and 600 keeps whichever comes
        // first.
        searchedStyles.forEach { (style, styleWeight) ->
            val currentDiff = abs(styleWeight - weight)

            if (foundStyle == null || currentDiff < closestWeightDiff) {
                closestWeightDiff = currentDiff
                foundStyle = style
            }
        }

        verbose("searched weight: $weight, found weight: ${foundStyle?.let { styles.get(it) }}")

        // foundStyle can't be null here, because styles had at least two entries, so the searched
        // map is non-empty.
        return foundStyle!!.substringAfter('-')
    }

    fun getBoldStylesWhere(
        italic: Boolean, width: String? = null
    ) =
        weights
            .filter { (_, weight) -> weight >= 600 }
            .filterKeys { matchesStyle(it, italic, width) }

    /**
     * Unlike closestStyleFor, a null width here accepts only an empty prefix, "100%" or "normal".
     */
    private fun matchesStyle(style: String, italic: Boolean, width: String?) =
        (style.contains("italic", true) ||
         style.contains("obl", true)) == italic &&
        style.substringBefore('-', "").let { styleWidth ->
            if (width != null)
                styleWidth.equals(width, true)
            else
                styleWidth.isEmpty() || styleWidth == "100%" || styleWidth == "normal"
        }

    /**
     * Finds the first style of exactly the given weight that matches the italic and width restriction, or null if
     * there is none.
     */
    fun styleFor(weight: Int, italic: Boolean, width: String? = null): String? {
        // Only an exact weight match counts, with no nearest-weight fallback.
        val allWeights = weights

        var searchedStyles: Map<String, Int> /* style to weight */ = allWeights
            .filterValues { it == weight }

        var foundStyle = searchedStyles
            .keys
            .firstOrNull {
                matchesStyle(it, italic, width)
            }

        return foundStyle?.substringAfter('-')
    }

    public override fun clone(): FontFamily {
        var primary: FontFamily? = null

        val json = this.toJson()
        val type = object : TypeToken<FontFamily>() {}.type

        json.runCatching {
            primary = gson.fromJson<FontFamily>(json, type)
        }.onFailure {
            // Cancellation is rethrown so runCatching doesn't swallow it.
            if (it is CancellationException) throw it
            val msg = it.message

            if (it is JsonSyntaxException && msg?.contains("duplicate key") == true) {
                ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", it)

                // The JSON is parsed into a generic value, serialized again, and that output is
                // parsed into FontFamily.
                runCatching {
                    val jsonObj =
                        gson.fromJson<Any>(json, object : TypeToken<Any>() {}.type)
                    val dedupedJson = jsonObj?.toJson()

                    primary = gson.fromJson<FontFamily>(dedupedJson, type)
                }.onFailure {
                    if (it is CancellationException) throw it
                    error(Exception("$type cannot be deserialized from $json", it))
                }

            } else
                error(Exception("$type cannot be deserialized from $json", it))
        }

        // If deserialization failed, only familyName, context, bold and a copy of styles carry
        // over; remoteId, missing and source are left at defaults.
        return primary ?: FontFamily(familyName).also {
            it.context = context
            it.bold = bold
            it.styles = styles.toMutableMap()
        }
    }

    companion object {
        /**
         * Logs a warning on every call and returns an empty family named name when no brand kit
         * font's displayVariant matches.
         */
        fun findLocalFamily(name: String): FontFamily {
            warn("FONT FAMILY ($name) NOT FOUND, USING FIRST LOCAL FONT")
            return Fonts.brandKitFonts.firstOrNull { (it as GoogleFont).displayVariant == name }
                ?: FontFamily(name)
        }

        fun findFamily(name: String): FontFamily? {
            fun matchesFamilyName(font: FontFamily) = font.familyName == name
            // Exact, case-sensitive name match; the first hit wins across support fonts, local
            // fonts, company assets, then user assets, and null means none matched.
            return SupportContact.fontFamilies.firstOrNull(::matchesFamilyName)
                ?: Fonts.getFonts().firstOrNull(::matchesFamilyName)
                ?: BrandKitContext.COMPANY_ASSETS.brandKitFontFamilies?.firstOrNull { matchesFamilyName(it) }
                ?: BrandKitContext.USER_ASSETS.brandKitFontFamilies?.firstOrNull { matchesFamilyName(it) }
        }
    }
}
