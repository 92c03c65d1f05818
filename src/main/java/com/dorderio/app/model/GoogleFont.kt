/*
 * Google font family parsed by Gson, with variant names, subsets and a file per variant.
 * selectVariant derives a single-variant font that keeps its parent. The styles map is filled
 * lazily from the files in the parent's variant order. toQueryString builds request parameters,
 * and clone round-trips through Gson with a duplicate-key retry and a constructor fallback.
 */
package com.dorderio.app.model

import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.toDisplayName
import com.dorderio.app.utilities.toFontWeight
import com.dorderio.app.utilities.toVariantName
import com.dorderio.core.base.gson
import com.dorderio.core.util.error
import com.dorderio.core.util.toJsonString
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException

class GoogleFont(
        familyName: String,
        @SerializedName("category")                         val category: String,
        @SerializedName("variants")                         val variants: List<String>,
        @SerializedName("subsets")                          val subsets: List<String>,
        @SerializedName("files")                            val files: Map<String, String>,
        @SerializedName("variant_name")                     private val variantName: String?,
        @SerializedName("variant_parent")                   private val variantParent: GoogleFont?
) : FontFamily(familyName) {

    companion object {
        const val CONDENSED_SUFFIX = " Condensed"

        /**
         * Returns the first brand kit font with this exact family name that lists the variant, or
         * null when there is none.
         */
        fun findFont(family: String, variant: String) =
                Fonts.brandKitFonts.find { it.familyName == family && variant in it.variants }
    }

    @Transient
    var completeLibrary: Boolean? = null

    @Transient
    var completeBrandKit: Boolean? = null

    @SerializedName("family_styles")
    override var styles: MutableMap<String, String> = mutableMapOf() // pairs of variant name keys and file values
        get() {
            // may be null after deserialization
            @Suppress("SENSELESS_COMPARISON")
            if (field == null)
                field = mutableMapOf()

            // An empty map is refilled on every read. A selected variant iterates its parent's
            // variants but has only its own file, so it gets one entry.
            if (field.isEmpty())
                for (variant in (variantParent ?: this).variants)
                    if (variant in files)
                        field[variant.toVariantName()] = files.getValue(variant)

            return field
        }

    val displayVariant: String
        get() = variantName ?: familyName

    /**
     * When variants is empty, this falls back to the inherited style closest to weight 400.
     */
    val defaultVariant: String
        get() = variants.firstOrNull()?.toVariantName() ?: closestStyleFor(400)

    /**
     * Returns null if the variant has no file. Otherwise the new font has one variant and one
     * file, a display name optionally prefixed with the family name, and this font as its parent.
     */
    fun selectVariant(variant: String, addFamilyName: Boolean = false): GoogleFont? {
        if (variant !in files)
            return null

        return GoogleFont(
                familyName, category, listOf(variant), subsets, mapOf(variant to files.getValue(variant)),
                "${if (addFamilyName) "$familyName " else ""}${variant.toVariantName().toDisplayName()}",
                this
        )
    }

    /**
     * For "Roboto Condensed" with "Bold Italic", this gives name=Roboto, the toFontWeight value,
     * italic=1 and width=75. The suffix is matched without regard to case.
     */
    fun toQueryString(fontStyle: String): String {
        val condensed = familyName.endsWith(CONDENSED_SUFFIX, true)
        val familyName = if (!condensed) familyName else familyName.substring(0, familyName.length - CONDENSED_SUFFIX.length)
        val weight = fontStyle.toFontWeight()
        val italic = if (fontStyle.contains("Italic")) 1 else 0
        var query = "name=$familyName&weight=$weight&italic=$italic"
        if (condensed)
            query += "&width=75"
        // Best effort is requested only when variantName is null, which a font made by
        // selectVariant never is.
        if (variantName == null)
            query += "&besteffort=true"
        return query
    }

    override fun clone(): GoogleFont {
        val json = toJsonString()
        val type = object : TypeToken<GoogleFont>() { }.type
        val font: GoogleFont? = try {
            gson.fromJson(json, type)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A duplicate-key failure is reported and retried once. The JSON is parsed as a
            // generic object first, then serialized again and parsed as a GoogleFont. Any other
            // failure is logged, and the fallback below is used.
            if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
                ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", e)
                try {
                    val obj = gson.fromJson(json, object : TypeToken<Any>() {})
                    if (obj != null)
                        gson.fromJson<GoogleFont>(obj.toJsonString(), type)
                    else
                        null
                } catch (f: CancellationException) {
                    throw f
                } catch (f: Throwable) {
                    error(Exception("$type cannot be deserialized from $json", f))
                    null
                }
            } else {
                error(Exception("$type cannot be deserialized from $json", e))
                null
            }
        }

        // The fallback copies the lists and the map and clones the parent recursively. Styles are
        // not copied and are rebuilt from files on the next read.
        return font ?: GoogleFont(familyName, category, variants.toList(), subsets.toList(), files.toMap(), variantName, variantParent?.clone())
    }

    /**
     * Company contexts use the brand kit flag, and all other contexts use the library flag.
     */
    fun getCompleteFor(context: BrandKitContext) = if (context.isCompany) completeBrandKit else completeLibrary

    fun setCompleteFor(context: BrandKitContext, complete: Boolean) {
        if (context.isCompany)
            this.completeBrandKit = complete
        else
            this.completeLibrary = complete
    }
}
