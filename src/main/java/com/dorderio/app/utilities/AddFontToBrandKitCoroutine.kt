/*
 * Adds font variants to a brand kit on the server and then updates the cached brand-kit fonts and
 * font families so they match the result. If a cached font's family matches and alwaysAddNew is
 * false, it patches a copy of that font with the new sources; otherwise it posts a new font. A
 * successful response is turned into font families, merged into the caches and reflected in the
 * GoogleFont completeness flag. A 412 status hands the work to Fonts.addFontToBrandKit; any other
 * failure shows a toast and returns null.
 */
package com.dorderio.app.utilities

import android.content.Context

import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.GoogleFont
import com.dorderio.app.model.brandKitFontFamilies
import com.dorderio.app.model.brandKitFonts
import com.dorderio.app.model.setBrandKitFontFamilies
import com.dorderio.app.model.toFontFamilies
import com.dorderio.app.network.MethodType
import com.dorderio.businesscards.R
import com.dorderio.core.base.res
import com.dorderio.core.util.debug
import com.dorderio.core.util.familyNameRegex
import com.dorderio.core.util.isNetworkAvailable
import com.dorderio.core.util.jsonRequestBody
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.toast

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

import org.json.JSONObject

class AddFontToBrandKitCoroutine(
    private val alwaysAddNew: Boolean,
    private val brandKitContext: BrandKitContext,
    private val ignoreVariant: Boolean,
    private val family: String,
    private val context: Context,
    private val variants: List<Pair<String, String>>,
    private val showSuccessMessage: Boolean
) : suspend (CoroutineScope) -> BrandKitFont? {

    override suspend fun invoke(scope: CoroutineScope): BrandKitFont? {
        // Cached family names have familyNameRegex matches removed before they are compared with
        // family. When alwaysAddNew is false, brandKitFonts must already be loaded, or the
        // non-null assertion throws.
        val localFont = if (alwaysAddNew) null else brandKitContext.brandKitFonts!!.find { familyNameRegex.replace(it.family, "") == family }

        val response = if (localFont != null) {
            // The sources list is swapped for a new mutable list, so adding sources to the copy
            // never grows the cached font's list.
            val font = localFont.copy() as BrandKitFont
            font.sources = font.sources.toMutableList()

            variants.forEach { (variant, id) ->
                val language = variant.normalizeVariant()
                // Only sources without a width can match. If a font has "italic" only with a
                // width, an "italic" pair adds a new source rather than changing the one with the
                // width.
                val source = font.sources.find { it.variant.normalizeVariant() == language && it.width == null }

                if (source != null)
                    source.source = id
                else
                    font.sources.add(if (ignoreVariant) BrandKitFont.Source(id) else BrandKitFont.Source(id, variant))
            }

            val body = font.toJson().toString()

            debug("About to add font: $body")
            // The patch goes to the font endpoint plus the existing asset id.
            Dorderio.sharedRepository.sendRequest<JSONObject>(
                "${BrandKitAssetType.FONT.endpoint(brandKitContext.owner)}/${font.assetId}",
                jsonRequestBody(body),
                method = MethodType.PATCH
            )
        } else {
            // With ignoreVariant, the font is built without the family name, and its sources get
            // no variant either.
            val font = if (ignoreVariant) BrandKitFont() else BrandKitFont(family)

            if (brandKitContext.brandKitFonts != null)
                // New fonts go after the highest cached order, for example a highest order of 4 gives 5.
                // An empty cache gives 1.
                font.order = (brandKitContext.brandKitFonts!!.maxOfOrNull { it.order ?: 0 } ?: 0) + 1
            else
                font.omitOrder = true

            // Each (variant, id) pair becomes one source, and duplicates are added as they come.
            variants.forEach { (variant, id) ->
                font.sources.add(if (ignoreVariant) BrandKitFont.Source(id) else BrandKitFont.Source(id, variant))
            }

            val body = font.toJson().toString()

            debug("About to add font: $body")
            Dorderio.sharedRepository.sendRequest<JSONObject>(
                BrandKitAssetType.FONT.endpoint(brandKitContext.owner),
                jsonRequestBody(body),
                method = MethodType.POST
            )
        }

        // A non-null result counts as success. Everything up to the return updates the caches from
        // the server's copy, not from the request body.
        val json = response.result
        if (json != null) {
            // Merges a source into the cached font, if any, and records it for the cached family
            fun mergeVariant(source: BrandKitFont.Source, cachedFont: BrandKitFont?, fontFamily: FontFamily) {
                val language = source.variant.normalizeVariant()
                // The key is a display name built from the normalized variant and the width, so
                // sources that differ only in raw spelling share one key.
                val variant = language.fontStyleDisplayName(source.width)

                if (cachedFont != null) {
                    // A cached source matches on either its raw or its normalized variant, but
                    // only with the same width.
                    val existing = cachedFont.sources.find {
                        (it.variant == source.variant || it.variant == language) && it.width == source.width
                    }
                    if (existing != null)
                        existing.source = source.source
                    else
                        cachedFont.sources.add(source)
                }

                // The first source recorded for a display name is kept, so later duplicates never
                // overwrite it.
                if (!fontFamily.styles.containsKey(variant)) fontFamily.styles[variant] = source.source
            }

            val brandKitFont = BrandKitFont(json)

            // Collects only families that were not cached yet. They are added to the cached family
            // list after the loop.
            val brandKitFonts = ArrayList<FontFamily>()

            brandKitContext.toFontFamilies(listOf(brandKitFont)).forEach { fontFamily ->
                val cachedFamily = brandKitContext.brandKitFontFamilies?.find { it.familyName == fontFamily.familyName }

                // Check if this was new locally. A font that was patched is already among the cached
                // fonts (they load even when the families do not), so its sources are merged into it
                // rather than the font being cached a second time.
                if (cachedFamily == null) {
                    // A null localFont means this was a POST, so the new font is put at the front
                    // of the cached fonts.
                    if (localFont == null)
                        brandKitContext.brandKitFonts?.add(0, brandKitFont)
                    else
                        brandKitFont.sources.forEach { mergeVariant(it, localFont, fontFamily) }
                    brandKitFonts += fontFamily
                } else if (brandKitFont.sources.isNotEmpty()) {
                    val cachedFont = brandKitContext.brandKitFonts?.find { it.family == cachedFamily.familyName }
                    brandKitFont.sources.forEach {
                        // The old display-name entry is removed first, because mergeVariant keeps
                        // the first source it sees for a name. Without the removal, the new id
                        // would never replace the old one.
                        cachedFamily.styles.remove(it.variant.normalizeVariant().fontStyleDisplayName(it.width))
                        // Families made from the cached fonts key their styles by the variant itself.
                        val variantKey = it.variant.ifEmpty { "Regular" }
                        if (cachedFamily.styles.containsKey(variantKey)) cachedFamily.styles[variantKey] = it.source
                    }
                    brandKitFont.sources.forEach { mergeVariant(it, cachedFont, cachedFamily) }
                }
            }

            // When families were never loaded, nothing is merged, and new families are dropped
            // along with the rest.
            brandKitContext.brandKitFontFamilies?.let { cachedFamilies ->
                val fontFamilies = cachedFamilies.toMutableList()
                fontFamilies.addAll(brandKitFonts)
                // The merged family list is re-sorted by name so new families sit in order, not at
                // the end.
                fontFamilies.sortBy { it.familyName }
                brandKitContext.setBrandKitFontFamilies(fontFamilies)
            }

            // A matching GoogleFont is marked complete for this brand kit only when the returned
            // sources cover every one of its variants.
            Fonts.fonts.filterIsInstance<GoogleFont>().find { it.familyName == family }?.let { font ->
                font.setCompleteFor(brandKitContext, brandKitFont.sources.map { it.variant }.containsAll(font.variants))
            }

            // Toasts run on the main dispatcher, because this coroutine may be on a background
            // thread.
            withContext(mainDispatcher) {
                if (showSuccessMessage) context.toast(R.string.font_added)
            }
            return brandKitFont
        }

        // A 412 response returns whatever Fonts.addFontToBrandKit returns when given the same
        // inputs plus true.
        if (response.status == 412)
            return Fonts.addFontToBrandKit(context, brandKitContext, family, variants, ignoreVariant, true, showSuccessMessage)

        // The message has two lines: the access error, then a retry hint or a connection hint,
        // chosen by whether the network is available.
        val error = R.string.could_not_access_your_brand_kit.res
        val message = "$error\n" + (
            if (context.isNetworkAvailable())
                R.string.please_try_again_soon
            else
                R.string.please_check_your_connection
            ).res

        withContext(mainDispatcher) {
            context.toast(message)
        }
        return null
    }

}
