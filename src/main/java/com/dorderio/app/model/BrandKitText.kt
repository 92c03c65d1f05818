/*
 * A brand kit text style holding font, size, spacing, colour, label and default text. It can be
 * built empty, from a JSON item, or from plain content. buildJsonData writes the same keys the
 * JSON constructor reads from "data", so a saved item parses back. addToCache puts the asset at
 * the front of a folder's cached list. toJsonParts turns it into spacing, element and colour parts
 * centred on a canvas.
 */
package com.dorderio.app.model

import android.graphics.Color
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.argbToColorCode
import com.dorderio.app.utilities.aspectFitSize
import com.dorderio.app.utilities.colorCodeToRgb
import com.dorderio.app.utilities.isItalic
import com.dorderio.app.utilities.weightOf
import com.dorderio.businesscards.R
import com.dorderio.core.base.colorToHexOpaque
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.verbose
import org.json.JSONObject

class BrandKitText : LibraryAsset {
    /** Setting this also updates [rgbColor] and [colorHex] */
    var colorCode = 0
        set(value) {
            field = value

            // The RGB value is derived first and the hex string from it, so colorHex is always
            // opaque.
            rgbColor = colorCodeToRgb(value)
            colorHex = rgbColor.colorToHexOpaque()
        }
    var rgbColor = 0
        private set

    /**
     * The property initializers bypass the setter, so rgbColor stays 0 and colorHex stays
     * "#FFFFFF" until colorCode is first assigned.
     */
    var colorHex = "#FFFFFF"
        private set

    /**
     * Default settings with an empty family name and size 0, replaced by the JSON constructor and
     * by fromContent.
     */
    var settings = TextSettings(UsedFont(FontFamily(""), "", track = false), 0f)

    var defaultContent: String? = null

    constructor(type: String = BrandKitAssetType.TEXT.toString()) : super(0L, type, 0, 0L)

    /**
     * super(joItem) runs first. Then the nested helper reads "data" and also sets label, colorCode
     * and defaultContent as side effects. getJSONObject, getInt, get and getBoolean throw
     * JSONException when their key is missing.
     */
    constructor(joItem: JSONObject) : super(joItem) {
        fun textSettingsFrom(jo: JSONObject): TextSettings {
            jo.run {
                label = optStringOrNull("name")

                colorCode = getInt("color_code")
                // An empty default_content becomes null.
                defaultContent = optString("default_content").takeIf { it.isNotEmpty() }

                val fontFamilyString = optString("family")
                val fontFamily = FontFamily.findFamily(fontFamilyString)
                // Marks the font as a fallback when the first lookup fails and the local family is
                // used instead.
                val fontFamilyInCategory = fontFamily == null
                val fontFamilyResolved = fontFamily ?: FontFamily.findLocalFamily(fontFamilyString)
                // The weight may be given either as a name or as a number
                val weight = when (val weightValue = get("weight")) {
                    is String -> when (weightValue) {
                        "bold" -> 700
                        "regular", "normal" -> 400
                        else -> 0
                    }
                    is Int -> weightValue
                    else -> 0
                }.takeIf { it != 0 } ?: 400.also {
                    // For example, "bold" gives 700, 600 stays 600, and "light" or a non-integer
                    // number maps to 0 and so becomes 400.
                    verbose("CANT PARSE WEIGHT, USING 400 +++++++++++++++++++++++++++++++++++++++++++++++")
                }
                val italic = getBoolean("italic")

                val fontStyle = fontFamilyResolved.styleFor(weight, italic) ?:
                    fontFamilyResolved.closestStyleFor(weight, italic).also {
                        verbose("DID NOT FIND STYLE, USING CLOSEST ++++++++++++++++++++++++++++++++++++++++++")
                    }

                // Size defaults to 22 and is clamped to 1..999, so 1200 becomes 999.
                return TextSettings(UsedFont(fontFamilyResolved, fontStyle, isFallback = fontFamilyInCategory, track = false), optDouble("size", 22.0).toFloat().coerceIn(1f, 999f)).apply {
                    lineSpacing = optDouble("line_spacing", 0.0).toFloat().coerceIn(-10f, 300f)
                    wordSpacing = optDouble("word_spacing", 0.0).toFloat().coerceIn(0f, 300f)
                    letterSpacing = optDouble("letter_spacing", 0.0).toFloat().coerceIn(-5f, 300f)
                    underline = getBoolean("underline")
                }
            }
        }

        settings = joItem.getJSONObject("data").run {
            textSettingsFrom(this)
        }
    }

    /**
     * Weight and italic are derived from the style string. A null defaultContent makes put remove
     * the key, which the parser reads back as null.
     */
    override fun buildJsonData(jo: JSONObject) = jo
        .put("size", settings.size)
        .put("family", settings.font.fontFamily.familyName)
        .put("color_code", colorCode)
        .put("letter_spacing", settings.letterSpacing)
        .put("word_spacing", settings.wordSpacing)
        .put("line_spacing", settings.lineSpacing)
        .put("weight", settings.font.style.weightOf())
        .put("italic", settings.font.style.isItalic())
        .put("underline", settings.underline)
        .put("default_content", defaultContent)

    /**
     * With onlyIfNew false, the asset is inserted even if a duplicate exists. With it true, the
     * asset is inserted only when the folder's list exists and holds no entry with this assetId.
     * Null is returned when that check fails.
     */
    override fun addToCache(context: BrandKitContext, folderId: Long, onlyIfNew: Boolean): BrandKitAssetType? =
        context.brandKitTexts[folderId].let { texts ->
            if (!onlyIfNew || texts != null && texts.none { it.assetId == assetId }) {
                texts?.add(0, this@BrandKitText)
                BrandKitAssetType.TEXT
            } else null
        }

    override fun copy() = clone()

    /**
     * Copies the type, ids, folder, order, label, settings, colour and content.
     */
    override fun clone(): BrandKitText = BrandKitText(type).also {
        it.assetId = assetId
        it.folderId = folderId
        it.order = order
        it.label = label
        // Assigning through the setter also recomputes the clone's rgbColor and colorHex.
        it.colorCode = colorCode
        it.settings = settings
        it.defaultContent = defaultContent
    }

    fun toJsonParts(canvasSize: Size): Triple<JSONObject, JSONObject, String> {
        // Uses non-blank defaultContent, then non-blank label, then the localized untitled string.
        val content =
            (defaultContent?.takeIf { it.isNotBlank() } ?: label?.takeIf { it.isNotBlank() })
                ?: getStringRes(R.string.untitled)

        val size = aspectFitSize(Size(100f, 15f), canvasSize, 0.65f).also {
            verbose("aspectFitSize: $it")
        }

        val settings = settings
        val selectedFont = settings.font

        val dimensions = JSONObject()
            .put("width", size.widthValue)
            .put("height", size.heightValue)

        // Centres the box on the canvas. A 650 by 97.5 box on a 1000 by 600 canvas gives x 175 and
        // y 251.25.
        val position = JSONObject()
            .put("x", (canvasSize.widthValue - size.widthValue) / 2f)
            .put("y", (canvasSize.heightValue - size.heightValue) / 2f)

        val font = JSONObject()
            .put("size", settings.size)
            .put("family", selectedFont.fontFamily.familyName)
            .put("style", if (selectedFont.style.isItalic()) "italic" else null)
            .put("weight", selectedFont.style.weightOf())

        val spacing = JSONObject()
            .put("word", settings.wordSpacing)
            .put("line", settings.lineSpacing)
            .put("letter", settings.letterSpacing)

        // The parts come in this order: spacing, then the element with content, font, size and
        // position, then the hex colour.
        return Triple(
            spacing,
            JSONObject()
                .put("content", content)
                .put("font", font)
                .put("size", dimensions)
                .put("position", position)
                .put("decoration", if (settings.underline) "underline" else null),
            colorHex
        )
    }

    companion object {
        /**
         * Gives Nunito Regular at 22 in black. Assigning colorCode also sets rgbColor and colorHex
         * through its setter.
         */
        fun fromContent(content: String) = BrandKitText().apply {
            defaultContent = content
            settings = TextSettings(UsedFont(FontFamily("Nunito"), "Regular", track = false), 22f)
            colorCode = Color.BLACK.argbToColorCode()
        }
    }
}
