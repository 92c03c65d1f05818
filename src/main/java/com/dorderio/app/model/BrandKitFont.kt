/*
 * Models a brand kit font as a family name plus a list of font file sources, parsed from and
 * written back to the asset's JSON "data" object with the same keys. findSource picks one source
 * for a requested variant and width: exact match first, then nearest by italic style and weight.
 * addToCache puts the font at the front of the font and family lists held by a BrandKitContext.
 */
package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.jsonObject
import com.dorderio.app.utilities.mapObjectsTo
import com.dorderio.app.utilities.normalizeVariant
import com.dorderio.app.utilities.weightOf
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.verbose
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.abs

class BrandKitFont : BrandKitAsset {

    class Source(
        var source: String,
        val variant: String = "",
        val type: String = "ttf",
        val id: Long? = null,
        val width: String? = null
    ) {
        /**
         * "source" and "type" are required and throw JSONException when absent; a missing or zero
         * id becomes null, and widths "cond", "comp" and "compressed" (any case) become Condensed
         * or Ultra-Condensed.
         */
        @Throws(JSONException::class)
        constructor(joSource: JSONObject) : this(
            joSource.getString("source"),
            joSource.optString("variant"),
            joSource.getString("type"),
            joSource.optLong("id").takeIf { it != 0L },
            joSource.optStringOrNull("width")?.let { width ->
                when {
                    width.equals("cond", true) -> "Condensed"
                    width.equals("comp", true) || width.equals("compressed", true) -> "Ultra-Condensed"
                    else -> width
                }
            }
        )

        /**
         * An empty variant, null id and null width are left out, so parsing the result back gives
         * the same values.
         */
        @Throws(JSONException::class)
        fun toJson(): JSONObject =
            jsonObject()
                .put("source", source)
                .apply {
                    if (variant.isNotEmpty())
                        put("variant", variant)
                }
                .put("type", type)
                .apply {
                    id?.let {
                        put("id", it)
                    }
                }
                .apply {
                    width?.let {
                        put("width", it)
                    }
                }
    }

    var family: String
    var sources = mutableListOf<Source>()
    val isSystemFont: Boolean
    val isEmbeddedFont: Boolean

    constructor(family: String = "", type: String = BrandKitAssetType.FONT.toString()) : super(0L, type, 0, 0L) {
        this.family = family
        this.isSystemFont = false
        this.isEmbeddedFont = false
    }

    /**
     * name replaces label only when present and non-null; both flags default to false when absent.
     */
    @Throws(JSONException::class)
    constructor(joItem: JSONObject) : super(joItem) {
        val joData = joItem.getJSONObject("data")
        if (!joData.isNull("name"))
            label = joData.getString("name")
        family = joData.optString("family")
        isSystemFont = joData.optBoolean("is_system_font")
        isEmbeddedFont = joData.optBoolean("is_embedded_font")

        joData.getJSONArray("sources").mapObjectsTo(sources) { joSource -> Source(joSource) }
    }

    /**
     * An exact match needs the same variant and, with a width, that width ignoring case; without
     * one, only sources with no width, "100%" or "normal" qualify. The fallback below ignores
     * width.
     */
    fun findSource(variant: String, width: String? = null): Source? {
        sources.find {
            it.variant == variant && if (width != null)
                it.width.equals(width, true)
            else
                it.width == null || it.width == "100%" || it.width.equals("normal", true)
        }?.let {
            return it
        }

        // Best suited for the variant and weight passed in
        val variantWeight = variant.normalizeVariant().weightOf()
        val variantItalic = variant.endsWith("italic", true)

        // A single source is returned whatever its variant.
        if (sources.isEmpty())
            return null
        if (sources.count() == 1)
            return sources.first()

        val searchedVariants = sources.toMutableList()

        verbose("searchedVariants: $searchedVariants")

        // If no source matches the requested italic state, all sources are searched instead.
        val filteredByItalic = searchedVariants
            .filter {
                it.variant.contains("italic", true) == variantItalic
            }

        verbose("filteredByItalic: $filteredByItalic")

        var foundVariant: Source? = null
        var closestWeightDiff = 0

        (filteredByItalic.takeIf { it.isNotEmpty() } ?: searchedVariants).forEach { source ->
            val sourceVariant = source.variant.normalizeVariant()
            val sourceVariantWeight = sourceVariant.weightOf()

            val weightDiff = abs(sourceVariantWeight - variantWeight)

            // Strict less-than keeps the earlier source on a tie: if weightOf gives 700 for the
            // request and 400 and 600 for two sources, diffs 300 and 100 select the 600 one.
            if (foundVariant == null || weightDiff < closestWeightDiff) {
                closestWeightDiff = weightDiff
                foundVariant = source
            }
        }

        verbose("searched weight: $variantWeight, found $foundVariant")

        // Non-null because at least two sources are searched and the first always sets
        // foundVariant.
        return foundVariant!!
    }

    @Throws(JSONException::class)
    override fun buildJsonData(jo: JSONObject): JSONObject = jo
        .apply {
            if (family.isNotEmpty())
                put("family", family)
        }
        .put("is_system_font", isSystemFont)
        .put("is_embedded_font", isEmbeddedFont)
        .put("sources", JSONArray().apply {
            sources.forEach { source ->
                put(source.toJson())
            }
        })

    /**
     * With onlyIfNew, returns null unchanged when the font cache is absent or already holds this
     * assetId; otherwise prepends to whichever caches exist.
     */
    override fun addToCache(context: BrandKitContext, folderId: Long, onlyIfNew: Boolean): BrandKitAssetType? {
        val existing = context.brandKitFonts
        if (onlyIfNew &&
            (existing == null || existing.any { it.assetId == assetId })
        ) {
            return null
        }

        context.brandKitFontFamilies?.addAll(0, context.toFontFamilies(listOf(this)))
        existing?.add(0, this)

        return BrandKitAssetType.FONT
    }

    /**
     * Reparsing this font's JSON gives the copy its own Source objects.
     */
    override fun clone(): BrandKitFont = BrandKitFont(toJson())
}
