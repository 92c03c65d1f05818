/*
 * Turns one element entry of a project's JSON into an editable model and works out which editor
 * actions that element offers. The JSON constructor first sets id and type, then merges the
 * element's own permissions with the global ones, then hands off to one type-specific parser that
 * fills the shared fields, and last computes applicableActions, which depends on every field set
 * before it. Two checks gate every action: permitted() reads the merged "basic" permissions, and
 * isSupported() reads the global pushData "element" flags. isEditable() applies the same gates to
 * give a single yes/no answer. Thumbnail state is stored in default preferences under a key built
 * from id, and thumbnail images live in a cache subdirectory.
 */
package com.dorderio.app.model

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.CrashReporter
import com.dorderio.app.utilities.emptyJsonObject
import com.dorderio.app.utilities.fillFromJsonArray
import com.dorderio.app.utilities.fontMetricFor
import com.dorderio.app.utilities.fontStyleName
import com.dorderio.app.utilities.isAiWriteEnabled
import com.dorderio.app.utilities.isAnimationFileEnabled
import com.dorderio.app.utilities.isBackgroundRemovalEnabled
import com.dorderio.app.utilities.isPaidUser
import com.dorderio.app.utilities.isPermittedBy
import com.dorderio.app.utilities.parseYouTubeId
import com.dorderio.app.utilities.replaceThumbSegment
import com.dorderio.businesscards.R
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.edit2
import com.dorderio.core.base.getBooleanRes
import com.dorderio.core.base.getCacheDir
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getGson
import com.dorderio.core.base.gson
import com.dorderio.core.util.debug
import com.dorderio.core.util.error
import com.dorderio.core.util.info
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.optStringAt
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.permissionKeyOf
import com.dorderio.core.util.startsWithHttp
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.verbose
import com.dorderio.core.util.warn
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Implements Licenseable through licenseId, thumbSize and copyLicenseDataFrom near the end of the
 * class. Every other member builds, queries or persists the element model.
 */
class EditorElement :
    Licenseable
{
    // One choice from the "source" list in the element's permissions, built by videoOptions().
    // size starts as null and is never set by this class.
    data class VideoSource(
        val key: String,
        val thumbUrl: String,
        var size: Size? = null
    ) {
        /**
         * Prints "Source" rather than the class name, so log lines use the shorter tag.
         */
        override fun toString() = "Source(key=$key, thumbUrl=$thumbUrl, size=$size)"
    }

    companion object {
        /**
         * Cuts everything from the first slash that is followed by a non-digit to the end of the
         * string. For example, "4567/photo.jpg" becomes "4567". Because ".*" eats the rest, there
         * is only ever one match. The regex is compiled lazily on first use.
         */
        private val URL_STRIPPING_REGEX by lazy { Regex("/[^\\d].*") }

        /**
         * Returns at once; the recursive delete of the whole thumbnails directory runs later
         * through invokeAsync on ioDispatcher.
         */
        fun deleteEditorThumbsCache() {
            Dorderio.invokeAsync(ioDispatcher) {
                getThumbsDirectory().deleteRecursively()
            }
        }

        /**
         * Only builds the path; thumbFileFor is what creates the directory on disk.
         */
        internal fun getThumbsDirectory() = File(getCacheDir(), "editor_thumbnails")

        /**
         * Calls mkdirs on every call so the caller can write straight to the returned file; the
         * file itself is not created. For example, id "abc" gives editor_thumbnails/abc.png.
         */
        fun thumbFileFor(id: String): File {
            val directory = getThumbsDirectory()
            directory.mkdirs()
            return File(directory, "$id.png")
        }

        /**
         * Walks every index from 0 to length-1 and drops entries for which optStringAt gives null,
         * so an empty array yields an empty list, not null.
         */
        fun JSONArray.stringList(): List<String> =
            (0 until length()).mapNotNull { optStringAt(it) }
    }

    // Sets only id and type and leaves every other field at its default; applicableActions stays
    // empty until updateApplicableActions runs.
    constructor(id: String, type: ElementType) {
        this.id = id
        this.type = type
    }

    // Maps the raw JSON type string to an ElementType. Drawing primitives ("circle", "rect",
    // "path" and so on) all collapse to shape. Otherwise the enum constant name is tried, then a
    // match on jsonName, and anything else becomes unknown. For example, "circle" gives shape, and
    // a string matching no name or jsonName gives unknown. CancellationException is rethrown so
    // coroutine cancellation is not swallowed; the exception from a failed valueOf is only logged
    // at debug level.
    constructor(id: String, type: String) : this(id, when (type) {
        "ellipse", "circle", "line", "path", "rect", "shape" ->
            ElementType.shape
        else ->
            try {
                ElementType.valueOf(type)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                debug(e)

                ElementType.values().firstOrNull { type == it.jsonName } ?: ElementType.unknown
            }
    })

    // Throws JSONException when "id" or "type" is missing, and also when a required key of the
    // chosen type parser is missing. Steps run in a fixed order: permissions, then the type
    // parser, then animation, then actions. Parsers copy the permissions object into child
    // elements, and actions read the fields the parsers set.
    @Throws(JSONException::class)
    constructor(joElement: JSONObject, globalPermissions: JSONObject?, page: ProjectPage?, context: Context?, track: Boolean = true) :
        this(joElement.getString("id"), joElement.getString("type"))
    {
        // Only the first object of the "permissions" array is used. An empty object stands in when
        // there is none, so permissions is non-null from here on.
        val elementPermissions = joElement.optJSONArray("permissions")?.optJSONObject(0) ?: emptyJsonObject()
        permissions = elementPermissions

        // A paid user's background that has no permissions of its own takes the global entry
        // stored under the background permission key. That entry is read as a JSON string. When
        // the key is absent, the default string gives basic image and color set to false, plus
        // opacity false. If the entry cannot be parsed as an object, the error is logged and the
        // empty permissions stay.
        if (type == ElementType.background && elementPermissions.length() == 0 && globalPermissions != null && isPaidUser()) {
            try {
                this.permissions = JSONObject(globalPermissions.optString(ElementType.background.permissionKeyOf(),
                        emptyJsonObject().put("basic", JSONObject().put("image", false).put("color", false)).put("opacity", false).toString()))
            } catch (t: Throwable) {
                if (t is CancellationException)
                    throw t
                else
                    logThrowable(Log.ERROR, t)
            }
        }

        // Global permissions fill in the basic permissions that the element doesn't set itself
        if (globalPermissions?.names() != null) {
            // permissions!! holds because it was assigned just above. A "basic" object is created
            // when missing so the merge below always has a target.
            val basicPermissions = permissions!!.run {
                if (!has("basic"))
                    put("basic", emptyJsonObject())

                return@run getJSONObject("basic")
            }

            // Only keys absent from "basic" are copied, so the element's own values win. For
            // example, global {"text_colour": false} merged into basic {"text_colour": true}
            // leaves true, but merged into an empty basic it adds false. Values are copied as they
            // stand, nested objects included.
            for (j in 0 until globalPermissions.names()!!.length()) {
                val s = globalPermissions.names()!!.getString(j)

                if (!basicPermissions.has(s))
                    basicPermissions.put(s, globalPermissions.get(s))
            }
        }

        // Types with no branch keep only id, type and permissions. Every parser used here calls
        // parseCommonPropertiesFromDictIntoElement first.
        when (type) {
            ElementType.text, ElementType.textInsideSticker, ElementType.textSticker ->
                parseTextElementFromDictIntoElement(joElement, this, track)
            ElementType.sticker, ElementType.qrCode ->
                parseStickerElementFromDictIntoElement(joElement, this, context, track)
            ElementType.image ->
                parseImageElementFromDictIntoElement(joElement, this, globalPermissions)
            ElementType.logo, ElementType.icon ->
                parseLogoElementFromDictIntoElement(joElement, this)
            ElementType.background ->
                parseBackgroundElementFromDictIntoElement(joElement, this)
            ElementType.shape ->
                parseShapeElementFromDictIntoElement(joElement, this)
            ElementType.video ->
                parseVideoElementFromDictIntoElement(joElement, this)
            ElementType.group ->
                parseGroupElementFromDictIntoElement(joElement, this)
            ElementType.imageSticker, ElementType.elementSticker, ElementType.svgSticker ->
                parseDrawableStickerIntoElement(joElement, this)
            else -> {}
        }

        // Animation is looked up by element id; with no page, or no entry for this id, it stays
        // null.
        this.animation = page?.elementAnimations?.get(id)

        // Must run last, because the action rules read url, locked, link, vectorShapes,
        // stickerTexts and other fields filled by the parsers.
        updateApplicableActions(context)
    }

    // "content", "font", "font.family", "anchor" and "color" are required; getString and
    // getJSONObject throw JSONException when any of them is missing. Sticker texts reuse this
    // parser with their own sub-dictionary.
    private fun parseTextElementFromDictIntoElement(joElement: JSONObject, element: EditorElement, track: Boolean) {
        parseCommonPropertiesFromDictIntoElement(joElement, element)

        element.text = joElement.getString("content")

        val joFont = joElement.getJSONObject("font")
        // Strips surrounding single quotes, so "'Open Sans'" becomes "Open Sans".
        val family = joFont.getString("family").trim('\'')
        // When "size" is absent, the fallback is 16 converted by dpToPx, not a raw 16.
        val size = joFont.optDouble("size", 16.dpToPx.toDouble()).toFloat()
        val stretch = joFont.optStringOrNull("stretch")
        // An oblique style also counts as italic below, so italic is true for both "oblique" and
        // "italic".
        val oblique = joFont.has("style") && joFont.getString("style") == "oblique"
        val italic = oblique || (joFont.has("style") && joFont.getString("style") == "italic")
        // Weight resolution: a numeric weight is used as is. The string "bold" makes optInt return
        // 0, which then becomes 700. A missing or zero weight becomes 400. For example,
        // "weight":"bold" gives 700, and no weight gives 400.
        val weight = joFont.run {
            var w = if (has("weight")) optInt("weight") else 0
            if (w == 0 && optString("weight") == "bold")
                w = 700
            if (w == 0) {
                verbose("NO WEIGHT - USING 400")
                w = 400
            }
            w
        }

        // builtIn is true exactly when findFamily returned null and the family was taken from
        // findLocalFamily instead.
        var resolvedFamily = FontFamily.findFamily(family)
        val builtIn = resolvedFamily == null

        if (resolvedFamily == null)
            resolvedFamily = FontFamily.findLocalFamily(family)

        // When builtIn is true, a style name is built from the weight plus a suffix: weight 700
        // with italic gives "700italic" for fontStyleName. Otherwise the family's styleFor is
        // asked. If either returns null, closestStyleFor picks a substitute and the choice is
        // logged.
        val closestStyle = (if (builtIn)
            fontStyleName("$weight" + if (oblique) "oblique" else if (italic) "italic" else "")
        else
            resolvedFamily.styleFor(weight, italic, stretch)) ?: resolvedFamily.closestStyleFor(weight, italic, oblique, stretch).also {
                info("DID NOT FIND STYLE for weight: $weight and italic: $italic, using closest one: $it")
            }
        // isFallback carries builtIn; track is passed through unchanged from the constructor.
        val font = UsedFont(resolvedFamily, closestStyle, stretch, isFallback = builtIn, track = track)

        // bold and italic are taken from the resolved font, not from the JSON style, so a
        // closest-style substitution decides what the settings show.
        element.textSettings = TextSettings(font, size).apply {
            fontMetric = fontMetricFor(font.style)
            bold = font.isBold
            this.italic = font.isItalic
            underline = joElement.optString("decoration") == "underline"

            // Both "justify" and "justify_start" map to justifiedLeft. Any unknown anchor falls
            // back to left.
            alignment = when (joElement.getString("anchor")) {
                "justify" -> TextSettings.Alignment.justifiedLeft
                "justify_start" -> TextSettings.Alignment.justifiedLeft
                "justify_middle" -> TextSettings.Alignment.justifiedCenter
                "justify_end" -> TextSettings.Alignment.justifiedRight
                "justify_all" -> TextSettings.Alignment.justifiedFull
                "start" -> TextSettings.Alignment.left
                "end" -> TextSettings.Alignment.right
                "middle" -> TextSettings.Alignment.center
                else -> TextSettings.Alignment.left
            }

            // Each spacing value may be an array or a single number. An array is averaged, with
            // non-numeric entries counted as 0. An empty array averages to NaN, which becomes
            // null, and the code then falls through to optDouble on the same key; that returns 0
            // for an array. Examples: [2,4] gives 3f, [] gives 0f, 1.5 gives 1.5f, and a missing
            // key gives 0f.
            joElement.optJSONObject("spacing")?.let {
                fun JSONObject.getAverageValue(name: String) =
                    optJSONArray(name)?.run {
                        DoubleArray(length()) { i ->
                            optDouble(i, 0.0)
                        }.average().takeUnless { it.isNaN() }?.toFloat()
                    } ?: optDouble(name, 0.0).toFloat()

                paragraphSpacing = it.getAverageValue("paragraph")
                letterSpacing = it.getAverageValue("letter")
                lineSpacing = it.getAverageValue("line")
                wordSpacing = it.getAverageValue("word")
                margin = it.getAverageValue("margin")
            }

            // Defaults to false when the key is absent.
            bulletPoints = joElement.optBoolean("bullet_points")
        }

        // The text color is stored in fillColor; shapes use the same field for their fill.
        element.fillColor = joElement.getString("color")
    }

    // Shared by logo and icon. "thumb_src" may be an object holding "url" or a plain string, and
    // the object form is tried first.
    private fun parseLogoElementFromDictIntoElement(joElement: JSONObject, element: EditorElement) {
        parseCommonPropertiesFromDictIntoElement(joElement, element)

        parseInnerShapesFromDictIntoElement(joElement, element)

        element.url = ( joElement.optJSONObject("thumb_src")?.optStringOrNull("url")
            ?: joElement.optStringOrNull("thumb_src") )

        // Besides the "background_removed" flag read by the common parser, a URL ending in
        // "_bgr.png" also marks the background as removed. For example, ".../logo_bgr.png" sets
        // backgroundRemoved even when the flag was false.
        if (element.backgroundRemoved == false && element.url?.endsWith("_bgr.png") == true)
            element.backgroundRemoved = true

        // A thumbnail URL is derived only for http URLs; for other URLs thumbUrl stays null and
        // layerUrl later falls back to url.
        if (element.url?.startsWithHttp == true)
            element.thumbUrl = element.url!!.replaceThumbSegment("/thumb/")

        element.isVector = joElement.optBoolean("is_vector")
    }

    // Timing fields are set only when their key exists; getLong then throws if the value is not
    // numeric. Every other field is always overwritten, with defaults applied.
    private fun parseCommonPropertiesFromDictIntoElement(joElement: JSONObject, element: EditorElement) {
        if (joElement.has("start_time"))
            element.startTime = joElement.getLong("start_time")
        if (joElement.has("end_time"))
            element.endTime = joElement.getLong("end_time")
        if (joElement.has("fade_time"))
            element.fadeTime = joElement.getLong("fade_time")

        if (joElement.has("scale"))
            element.scale = joElement.getDouble("scale").toFloat()
        // A missing "position" leaves position null. A position without x or y uses 0 for the
        // missing coordinate.
        element.position = joElement.optJSONObject("position")?.let {
            PointF(it.optDouble("x", 0.0).toFloat(),
                    it.optDouble("y", 0.0).toFloat())
        }
        // A size is kept only when both sides are positive, so a zero or missing size leaves size
        // null, and originalBounds then returns null.
        element.size = joElement.optJSONObject("size")?.let {
            Size(it.optDouble("width", 0.0),
                 it.optDouble("height", 0.0))
        }?.takeIf { it.widthValue > 0 && it.heightValue > 0 }

        element.opacity = joElement.optDouble("opacity", 1.0).toFloat()
        element.link = joElement.optStringOrNull("link")
        element.locked = joElement.optBoolean("locked")
        joElement.optJSONObject("flipped")?.let {
            element.flippedHorizontally = it.optBoolean("horizontal")
            element.flippedVertically = it.optBoolean("vertical")
        }
        element.backgroundRemoved = joElement.optBoolean("background_removed")
        // NaN or infinite rotation is replaced by 0 so rendering and thumb state always get a
        // finite angle.
        element.rotation = joElement.optDouble("rotation", 0.0).toFloat().let {
            if (it.isNaN() || it.isInfinite()) 0f else it
        }
    }

    // Children are built only from their id and type strings; none of their other JSON fields are
    // parsed, and no actions are computed for them. containsDetails=false marks them as such. Each
    // child shares the group's permissions and backgroundPermissions objects by reference, so a
    // change to one is seen by all.
    private fun parseGroupElementFromDictIntoElement(joElement: JSONObject, groupElement: EditorElement) {
        parseCommonPropertiesFromDictIntoElement(joElement, groupElement)

        val jaElements = joElement.optJSONArray("elements")
        if (jaElements != null) {
            groupElement.subElements = ArrayList<EditorElement>().apply {
                repeat(jaElements.length()) { i ->
                    val joElement = jaElements.getJSONObject(i)
                    val element =
                        EditorElement(
                            id = joElement.getString("id"),
                            type = joElement.getString("type")
                        )
                    element.containsDetails = false
                    element.parentId = groupElement.id
                    element.parent = groupElement
                    element.permissions = groupElement.permissions
                    element.backgroundPermissions = groupElement.backgroundPermissions

                    add(element)
                }
            }
        }
    }

    // The video flags each default to false when absent.
    private fun parseVideoElementFromDictIntoElement(joElement: JSONObject, element: EditorElement) {
        parseCommonPropertiesFromDictIntoElement(joElement, element)

        element.autoPlay = joElement.optBoolean("autoplay")
        element.moveToNext = joElement.optBoolean("movetonext")
        element.videoControls = joElement.optBoolean("controls")
        element.fullscreen = joElement.optBoolean("fullscreen")
        element.loop = joElement.optBoolean("loop")
        element.mute = joElement.optBoolean("mute")
        element.isYouTubeVideo = joElement.optBoolean("youtube")
        // As with logos, "source" may be an object holding "url" or a plain string, and the object
        // form is tried first.
        element.url = (joElement.optJSONObject("source")?.optStringOrNull("url") ?: joElement.optStringOrNull("source"))
        // "thumb_src" wins over "thumbnail" when both are present.
        element.thumbUrl = (joElement.optStringOrNull("thumb_src") ?: joElement.optStringOrNull("thumbnail"))
    }

    // Only svgSticker also reads fill and stroke and the inner shapes; image and element stickers
    // keep just the common fields, crop area and media data.
    private fun parseDrawableStickerIntoElement(joElement: JSONObject, element: EditorElement) {
        parseCommonPropertiesFromDictIntoElement(joElement, element)
        parseCropAreaFromDictIntoElement(joElement, element)

        if (element.type == ElementType.svgSticker) {
            parseShapeElementFromDictIntoElement(joElement, element)
            parseInnerShapesFromDictIntoElement(joElement, element)
        }

        // Unlike images and logos, thumbUrl is taken directly from JSON here, not derived from
        // url.
        element.thumbUrl = joElement.optStringOrNull("thumb_src")
        element.url = joElement.optStringOrNull("url")
        element.mediaId = joElement.optStringOrNull("media_id")
        element.description = joElement.optStringOrNull("description")
        element.provider = joElement.optStringOrNull("provider")
        element.purchaseJson = joElement.optStringOrNull("purchase_json")
        // "versions" is read with Gson as a list of Licenseable.Version. On a duplicate-key
        // JsonSyntaxException, the JSON is parsed once more as a generic JsonElement, written back
        // with toJsonString, and deserialized from that string. Any other failure, or a second
        // failure, is logged and leaves versions null. Cancellation is rethrown at both levels.
        element.versions = joElement.optJSONArray("versions")?.toString()?.let { json ->
            val versionsType = object : TypeToken<MutableList<Licenseable.Version>>() {}.type
            try {
                getGson().fromJson<MutableList<Licenseable.Version>>(json, versionsType)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                if (t is JsonSyntaxException && t.message?.contains("duplicate key") == true) {
                    warn(Exception("Duplicate JSON key, falling back to remove duplicates and retry", t))
                    try {
                        getGson().fromJson(json, object : TypeToken<JsonElement>() {})?.let {
                            gson.fromJson<MutableList<Licenseable.Version>>(it.toJsonString(), versionsType)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t2: Throwable) {
                        error(Exception("$versionsType cannot be deserialized from $json", t2))
                        null
                    }
                } else {
                    error(Exception("$versionsType cannot be deserialized from $json", t))
                    null
                }
            }
        }
        element.priceCode = joElement.optStringOrNull("price_code")
    }

    // "texts" is required; getJSONObject throws when it is missing. Each entry becomes a
    // textInsideSticker child. Its id is the entry's "id", or the map key when there is none, and
    // innerElementKey always keeps the key. With an empty "texts", stickerTexts stays null.
    private fun parseStickerElementFromDictIntoElement(joElement: JSONObject, element: EditorElement, context: Context?, track: Boolean) {
        parseCommonPropertiesFromDictIntoElement(joElement, element)

        parseInnerShapesFromDictIntoElement(joElement, element)

        element.photoFrame = joElement.optBoolean("placeholder")

        val joTexts = joElement.getJSONObject("texts")
        if (joTexts.length() > 0) {
            val wt = ArrayList<EditorElement>()

            for (key in joTexts.keys()) {
                val joText = joTexts.getJSONObject(key)
                val id = if (joText.has("id")) joText.getString("id") else key
                val text = EditorElement(id = id, type = ElementType.textInsideSticker)
                text.innerElementKey = key
                text.parentId = element.id
                text.parent = element
                // Parsed before permissions are assigned; the text parser does not read or write
                // permissions, so the order here does not matter.
                parseTextElementFromDictIntoElement(joText, text, track)
                text.permissions = element.permissions
                // The permitted() checks inside run on this sticker, whose permissions were
                // already merged, not on the text child.
                addTextInsideStickerApplicableActions(text, context)
                wt.add(text)
            }

            element.stickerTexts = wt
        }

        // Kept as raw JSON; nothing in this class parses it further.
        if (joElement.has("inner_element")) {
            verbose("GOT INNER ELEMENT")

            element.innerElementDict = joElement.getJSONObject("inner_element")
        }
    }

    // A missing "stroke" object gives strokeOpacity 0 and strokeWidth null. A stroke object
    // without a width gives strokeWidth 0. For an svgSticker this runs after the common properties
    // were already read once.
    private fun parseShapeElementFromDictIntoElement(joElement: JSONObject, shapeElement: EditorElement) {
        parseCommonPropertiesFromDictIntoElement(joElement, shapeElement)

        shapeElement.fillColor = joElement.optJSONObject("fill")?.optStringOrNull("color")
        shapeElement.strokeColor = joElement.optJSONObject("stroke")?.optStringOrNull("color")
        shapeElement.strokeOpacity = joElement.optJSONObject("stroke")?.optDouble("opacity", 0.0)?.toFloat() ?: 0f
        shapeElement.strokeWidth = joElement.optJSONObject("stroke")?.optDouble("width", 0.0)?.toFloat()
    }

    // A missing "locked_image" means false.
    private fun parseImageElementFromDictIntoElement(joElement: JSONObject, element: EditorElement, globalPermissions: JSONObject?) {
        parseCommonPropertiesFromDictIntoElement(joElement, element)
        parseCropAreaFromDictIntoElement(joElement, element)
        element.imageLocked = if (joElement.has("locked_image")) joElement.getBoolean("locked_image") else false
        element.url = joElement.optJSONObject("source")?.optStringOrNull("url")
        // The placeholder SVG source counts as no image, so a null url marks an empty image box
        // for later checks such as background removal.
        if (element.url?.endsWith("imageplaceholder_new.svg") == true)
            element.url = null
        if (element.url?.startsWithHttp == true)
            element.thumbUrl = element.url!!.replaceThumbSegment("/thumb/")
        // Keeps the global background permissions so updateApplicableActions can decide on
        // UseAsBackground for this image.
        element.backgroundPermissions = globalPermissions?.optJSONObject(ElementType.background.permissionKeyOf())
    }

    // A missing or empty "shapes" object returns early and leaves vectorShapes and vectorStrokes
    // null, not empty; action checks treat both the same through isNullOrEmpty. Each entry yields
    // one shape child that can end up in the stroke list, the fill list, both, or neither.
    private fun parseInnerShapesFromDictIntoElement(joElement: JSONObject, element: EditorElement) {
        val joShapes = joElement.optJSONObject("shapes")?.takeIf { it.length() > 0 } ?: return
        element.vectorShapes = ArrayList()
        element.vectorStrokes = ArrayList()

        verbose("editorElement joShapes.length(): ${joShapes.length()}")

        for (key in joShapes.keys()) {
            val joShape = joShapes.optJSONObject(key) ?: continue
            val joShapeFill = joShape.optJSONObject("fill")
            val joShapeStroke = joShape.optJSONObject("stroke")
            val vectorURL = joShape.optStringOrNull("url")
            val vectorFillColor = joShapeFill?.optStringOrNull("color")
            val vectorStrokeColor = joShapeStroke?.optStringOrNull("color")

            val vShape = EditorElement(id = joShape.optStringOrNull("id") ?: key, type = ElementType.shape)
            vShape.parentId = element.id
            vShape.parent = element

            // A shape goes into the stroke list when the owner is a shape, when the owner's type
            // has timing, or when the entry is a "path" whose stroke width is above 0. For
            // example, a path with width 2 inside a logo is added, but a rect with width 2 inside
            // a logo is not.
            if (element.type == ElementType.shape || element.type.hasTiming ||
                joShape.optString("type") == "path" && joShapeStroke != null && joShapeStroke.optDouble("width", 0.0) > 0)
            {
                verbose("joShape stroke color: $vectorStrokeColor")

                if (vectorStrokeColor != null)
                    vShape.strokeColor = vectorStrokeColor

                vShape.strokeWidth = joShapeStroke?.optDouble("width", 0.0)?.toFloat() ?: 0f

                // Only the first stroke color found, in keys() order, seeds the owner's
                // strokeColor and strokeWidth, and only if the owner had no stroke color yet.
                // svgSticker actions later need both of these set.
                if (element.strokeColor == null) vShape.strokeColor?.let { strokeColor ->
                    element.strokeColor = strokeColor
                    element.strokeWidth = vShape.strokeWidth
                }

                // A stroke object without "opacity" gives 1. No stroke object at all gives 0.
                vShape.strokeOpacity = (joShapeStroke?.optDouble("opacity", 1.0)?.toFloat() ?: 0f)

                element.vectorStrokes!!.add(vShape)
            }

            // Only entries with a fill color enter vectorShapes, so a VectorFillColor index counts
            // filled shapes only, not all keys. joShapeFill!! holds because a non-null fill color
            // implies a fill object.
            if (vectorFillColor != null) {
                verbose("joShape fill color: $vectorFillColor")

                vShape.url = vectorURL
                vShape.fillColor = vectorFillColor
                vShape.opacity = (joShapeFill!!.optDouble("opacity", 1.0).toFloat())

                // The same child instance can sit in both vectorStrokes and vectorShapes, so
                // editing one list's entry changes the other.
                element.vectorShapes!!.add(vShape)
            }
        }

        verbose("editorElement editorElement.vectorShapes?.size: ${element.vectorShapes?.size}")
        verbose("editorElement editorElement.vectorStrokes?.size: ${element.vectorStrokes?.size}")
    }

    // "image_opacity" overwrites the opacity the common parser read from "opacity", so for
    // backgrounds only the former counts.
    private fun parseBackgroundElementFromDictIntoElement(joElement: JSONObject, element: EditorElement) {
        parseCommonPropertiesFromDictIntoElement(joElement, element)
        parseCropAreaFromDictIntoElement(joElement, element)
        element.fillColor = joElement.optStringOrNull("color")
        element.opacity = joElement.optDouble("image_opacity", 1.0).toFloat()
        element.url = joElement.optStringOrNull("source")
        if (element.url != null && element.url!!.startsWithHttp)
            element.thumbUrl = element.url!!.replaceThumbSegment("/thumb/")
    }

    // Only the first key of "crop_area" is used. The rectangle is built from position plus size
    // and ignored when either is missing or a side is not positive. For example, x=10, y=20,
    // width=100, height=50 gives RectF(10, 20, 110, 70).
    private fun parseCropAreaFromDictIntoElement(joElement: JSONObject, element: EditorElement) {
        val joCropAreas = joElement.optJSONObject("crop_area") ?: return
        val cropIds = joCropAreas.keys()

        if (cropIds.hasNext()) {
            val jaCropArea = joCropAreas.optJSONObject(cropIds.next())
            val joPosition = jaCropArea?.optJSONObject("position")
            val joSize = jaCropArea?.optJSONObject("size")

            if (joPosition != null && joSize != null) {
                val left = joPosition.optDouble("x", 0.0).toFloat()
                val top = joPosition.optDouble("y", 0.0).toFloat()
                val width = joSize.optDouble("width", 0.0).toFloat()
                val height = joSize.optDouble("height", 0.0).toFloat()

                if (width > 0 && height > 0)
                    element.cropArea = RectF(left, top, left + width, top + height)
            }
        }
    }

    var id: String
    var type: ElementType

    var scale = 1f
    var position: PointF? = null
    // A crop area, when present, takes precedence over the rectangle built from position and size.
    val bounds: RectF?
        get() = cropArea ?: originalBounds
    // Null unless both position and size are set. For example, position (5,5) with size 10x20
    // gives (5, 5, 15, 25).
    val originalBounds: RectF?
        get() {
            val position = position ?: return null
            val size = size ?: return null

            return RectF(
                position.x,
                position.y,
                position.x + size.widthValue,
                position.y + size.heightValue
            )
        }
    var size: Size? = null
    var opacity = 1f
    var rotation = 0f
    var startTime: Long? = null
    var endTime: Long? = null
    // Unlike startTime and endTime, fadeTime has no null state; an absent "fade_time" means 0.
    var fadeTime: Long = 0
    var positionTime: Long? = null
    var dict: JSONObject? = null
    var textSettings: TextSettings? = null
    var svgString: String? = null
    var svgPath: String? = null
    var link: String? = null
    var cropArea: RectF? = null
    var mediaId: String? = null
    // Null when the sticker had no texts; a non-empty list enables the sticker's Ungroup action
    // and blocks its flip actions.
    var stickerTexts: List<EditorElement>? = null
    var text: String? = null
    var backgroundRemoved = false
    var flippedHorizontally = false
    var flippedVertically = false
    var photoFrame = false
    var fillColor: String? = null
    var isVector = false
    // Null means no "shapes" were parsed. Entries are the children that carry a fill color, in
    // keys() order.
    var vectorShapes: MutableList<EditorElement>? = null
    // Null means no "shapes" were parsed. Entries are the children chosen by the stroke rule in
    // parseInnerShapesFromDictIntoElement.
    var vectorStrokes: MutableList<EditorElement>? = null
    var strokeColor: String? = null
    var strokeWidth: Float? = null
    var strokeOpacity = 0f
    var locked = false
    var autoPlay = false
    var moveToNext = false
    var videoControls = false
    var fullscreen = false
    var loop = false
    var mute = false
    var isYouTubeVideo = false
    var volume: Float = 1f
    var speed: Float = 1f
    var imageLocked = false
    var reverse = false
    var cut = false
    var subElements: List<EditorElement>? = null
    // A non-null parentId marks a nested element; crop, layer order, animation, link and group
    // actions are offered only when it is null.
    var parentId: String? = null
    var parent: EditorElement? = null
    var animation: String? = null

    var cleanIcon = false
    // False for group children that were built from id and type alone.
    var containsDetails = true

    var fitStretch = false

    var innerElementKey: String? = null
    var innerElementDict: JSONObject? = null
    // After the JSON constructor this is never null; "basic" in it holds the merged permissions
    // that permitted() reads.
    var permissions: JSONObject? = null
    var backgroundPermissions: JSONObject? = null

    // @Transient keeps Gson and other JVM serializers from writing this list; it is rebuilt from
    // fields by updateApplicableActions.
    @Transient var applicableActions: MutableList<ElementAction> = ArrayList()

    // Builds the short action list for a text inside a sticker. permitted() is called on the
    // receiver, the sticker, not on editorElement. Font family and font size exclude each other:
    // FontSize appears only when font family is not permitted. Bold, Italic and Underline are
    // added flat, with no isSupported checks.
    private fun addTextInsideStickerApplicableActions(editorElement: EditorElement, context: Context?) {
        editorElement.applicableActions = ArrayList<ElementAction>().apply {
            if (permitted("text_change_content"))
                add(ElementAction(context, ElementActionType.EditText, editorElement))
            if (permitted("text_font_family"))
                add(ElementAction(context, ElementActionType.TextFont, editorElement))
            else if (permitted("text_font_size"))
                add(ElementAction(context, ElementActionType.FontSize, editorElement))
            if (permitted("text_colour"))
                add(ElementAction(context, ElementActionType.TextColor, editorElement))
            if (permitted("text_decoration")) {
                add(
                    ElementAction(
                        context,
                        ElementActionType.Bold,
                        editorElement
                    )
                )
                add(
                    ElementAction(
                        context,
                        ElementActionType.Italic,
                        editorElement
                    )
                )
                add(
                    ElementAction(
                        context,
                        ElementActionType.Underline,
                        editorElement
                    )
                )
            }
        }
    }

    // Adds one VectorFillColor per vectorShapes entry; the index is the position in that list, not
    // the shape's id.
    private fun addVectorShapeActionsIntoArrayWithElement(applicableActions: MutableList<ElementAction>, editorElement: EditorElement, context: Context?) {
        editorElement.vectorShapes?.forEachIndexed { index, _ ->
            applicableActions.add(ElementAction(context, ElementActionType.VectorFillColor, editorElement, index))
        }
    }

    // Backgrounds read their choices from "images", every other type from "source". Null is
    // returned if any level is missing.
    fun imageOptions(): List<String>? = permissions?.optJSONObject(if (type == ElementType.background) "images" else "source")?.optJSONArray("list")?.stringList()
    fun textOptions(): List<String>? = permissions?.optJSONObject("dictionary")?.optJSONArray("list")?.stringList()
    // The mapper gives null for an entry that lacks either "source" or "thumb_src"; both are
    // needed to build a VideoSource.
    fun videoOptions(): List<VideoSource>? = permissions?.optJSONObject("source")?.optJSONArray("list")?.let { jaSources ->
        ArrayList<VideoSource>().also { sources ->
            fillFromJsonArray(jaSources, sources) { joSource: JSONObject ->
                val videoKey = joSource.optStringOrNull("source")
                val thumbUrl = joSource.optStringOrNull("thumb_src")

                if (videoKey != null && thumbUrl != null)
                    VideoSource(videoKey, thumbUrl)
                else
                    null
            }
        }
    }

    // Choices come from the "list" array under "colors"; null when either is missing.
    fun colorOptions(): List<String>? = permissions?.optJSONObject("colors")?.optJSONArray("list")?.stringList()

    // Reads the top-level "email" flag, not one under "basic". When it is true, AI write actions
    // are withheld.
    fun isEmailOnly(): Boolean = permissions?.optBoolean("email", false) ?: false

    // Depends on applicableActions, so it stays false until updateApplicableActions has run.
    fun allowDeletion(): Boolean = applicableActions.any { it.type == ElementActionType.Delete }

    // Whole-canvas and placeholder types are excluded from multi-selection; every other type
    // allows it.
    fun allowMultiSelect(): Boolean = when (type) {
        ElementType.background, ElementType.template, ElementType.unknown, ElementType.page, ElementType.videoPart -> false
        else -> true
    }

    // Follows parentId links through the map. An element with no parent is its own root. A parent
    // id that is missing from the map yields null.
    fun findRoot(groupsByIds: Map<String, EditorElement>): EditorElement? {
        val parentId = parentId ?: return this
        return groupsByIds[parentId]?.findRoot(groupsByIds)
    }

    // For a group, a function name that starts with the group's functionName is rewritten for each
    // child: the group prefix is replaced by the child's functionName. The group is permitted only
    // if every child is. With null subElements the result is false; with an empty list, all()
    // gives true. Other types ask isPermittedBy with the "basic" object and allow everything when
    // there is none.
    fun permitted(function: String): Boolean {
        if (type == ElementType.group && function.startsWith(type.functionName))
            return subElements?.all { it.permitted(function.replace(type.functionName, it.type.functionName)) } == true

        val basicPermissions = permissions?.optJSONObject("basic")
        if (basicPermissions != null) {
            val permitted = isPermittedBy(basicPermissions, function)
            verbose("$function permitted: $permitted")
            return permitted
        }

        verbose("$function permitted: true (no permissions object)")
        return true
    }

    // Rebuilds applicableActions in four phases: common leading actions when functionName is
    // non-empty, then type-specific actions, then common trailing actions, then a final check that
    // clears the list. Actions appear in the order they are added. Nested menus are ElementActions
    // with children, and most are added only if at least one child passed its check.
    fun updateApplicableActions(context: Context?) {
        val type = type
        val typeKey = type.typeKey
        val actionsMask = type.functionName

        applicableActions = mutableListOf<ElementAction>().apply {
            if (actionsMask.isNotEmpty()) {
                // RemoveLink and Ungroup exclude each other; an element that has a link never gets
                // Ungroup from this line.
                if (link != null && !type.hasTiming && isSupported("${typeKey}.unlink"))
                    add(ElementAction(context, ElementActionType.RemoveLink, this@EditorElement))
                else if (type == ElementType.group && isSupported("${typeKey}.ungroup"))
                    add(ElementAction(context, ElementActionType.Ungroup, this@EditorElement))

                // Unlock is paired with Lock in the trailing phase: exactly one of them can
                // appear, chosen by the locked flag.
                if (locked && permitted("%s_position".format(actionsMask)) && isSupported("${typeKey}.unlock"))
                    add(ElementAction(context, ElementActionType.Unlock, this@EditorElement))

                if (permitted("%s_deletion".format(actionsMask)) && isSupported("${typeKey}.remove"))
                    add(ElementAction(context, ElementActionType.Delete, this@EditorElement))

                // Types with timing always get DisplayTime and Fade; isSupported returns true for
                // them in any case.
                if (type.hasTiming) {
                    add(ElementAction(context, ElementActionType.DisplayTime, this@EditorElement))
                    add(ElementAction(context, ElementActionType.Fade, this@EditorElement))
                }
            }

            when (type) {
                ElementType.text, ElementType.textInsideSticker, ElementType.textSticker -> {
                    if (permitted("text_change_content") && isSupported("${typeKey}.content")) {
                        add(ElementAction(context, ElementActionType.EditText, this@EditorElement))
                        add(ElementAction(context, ElementActionType.ReplaceText, this@EditorElement))

                        // The AI menu and AiTranslate are offered only when the element has no
                        // dictionary text options and is not limited to email. The menu always has
                        // nine children.
                        if (isAiWriteEnabled() && isSupported("${typeKey}.ai_write") && !isEmailOnly()) {
                            val entries = textOptions()
                            if (entries.isNullOrEmpty()) {

                                val aiMenu = ElementAction(context, ElementActionType.AiImproveAll, this@EditorElement)
                                aiMenu.children.add(ElementAction(context, ElementActionType.MakeTextLonger, this@EditorElement))
                                aiMenu.children.add(ElementAction(context, ElementActionType.MakeTextShorter, this@EditorElement))
                                aiMenu.children.add(ElementAction(context, ElementActionType.Rewrite, this@EditorElement))
                                aiMenu.children.add(ElementAction(context, ElementActionType.FixSpelling, this@EditorElement))
                                aiMenu.children.add(ElementAction(context, ElementActionType.FixGrammar, this@EditorElement))
                                aiMenu.children.add(ElementAction(context, ElementActionType.MakeTextFormal, this@EditorElement))
                                aiMenu.children.add(ElementAction(context, ElementActionType.MakeTextCatchy, this@EditorElement))
                                aiMenu.children.add(ElementAction(context, ElementActionType.MakeTextFun, this@EditorElement))
                                aiMenu.children.add(ElementAction(context, ElementActionType.MakeTextEtc, this@EditorElement))
                                add(aiMenu)

                                add(ElementAction(context, ElementActionType.AiTranslate, this@EditorElement))
                            }
                        }
                    }
                    if (permitted("text_colour") && isSupported("${typeKey}.color"))
                        add(ElementAction(context, ElementActionType.TextColor, this@EditorElement))
                    if (permitted("text_font_family") && isSupported("${typeKey}.fontfamily"))
                        add(ElementAction(context, ElementActionType.TextFont, this@EditorElement))
                    if (permitted("text_font_size") && isSupported("${typeKey}.fontsize"))
                        add(ElementAction(context, ElementActionType.FontSize, this@EditorElement))
                    if (permitted("%s_opacity".format(actionsMask)) && isSupported("${typeKey}.opacity"))
                        add(ElementAction(context, ElementActionType.Opacity, this@EditorElement))
                    // Text styling groups Bold, Italic, Underline and BulletPoints under
                    // TextStyleAll. HighlightColor is a separate action and is never offered for
                    // textSticker.
                    if (permitted("text_decoration")) {
                        if (type != ElementType.textSticker && isSupported("${typeKey}.highlight.color"))
                            add(ElementAction(context, ElementActionType.HighlightColor, this@EditorElement))

                        val textStyle = ElementAction(context, ElementActionType.TextStyleAll, this@EditorElement)

                        if (isSupported("${typeKey}.bold"))
                            textStyle.children.add(ElementAction(context, ElementActionType.Bold, this@EditorElement))
                        if (isSupported("${typeKey}.italic"))
                            textStyle.children.add(ElementAction(context, ElementActionType.Italic, this@EditorElement))
                        if (isSupported("${typeKey}.underline"))
                            textStyle.children.add(ElementAction(context, ElementActionType.Underline, this@EditorElement))

                        if (isSupported("${typeKey}.bullets")) {
                            textStyle.children.add(ElementAction(context, ElementActionType.BulletPoints, this@EditorElement))
                        }

                        if (textStyle.children.isNotEmpty())
                            add(textStyle)
                    }
                    if (permitted("text_alignment")) {
                        val textStyle = ElementAction(context, ElementActionType.TextAlignmentAll, this@EditorElement)

                        if (isSupported("${typeKey}.align.left"))
                            textStyle.children.add(ElementAction(context, ElementActionType.TextAlignmentLeft, this@EditorElement))
                        if (isSupported("${typeKey}.align.center"))
                            textStyle.children.add(ElementAction(context, ElementActionType.TextAlignmentCenter, this@EditorElement))
                        if (isSupported("${typeKey}.align.right"))
                            textStyle.children.add(ElementAction(context, ElementActionType.TextAlignmentRight, this@EditorElement))

                        // Justified alignments are left out for types with timing, and so are
                        // paragraph spacing, word spacing and indent below.
                        if (!type.hasTiming) {
                            if (isSupported("${typeKey}.align.justify_left"))
                                textStyle.children.add(ElementAction(context, ElementActionType.JustifyLeft, this@EditorElement))
                            if (isSupported("${typeKey}.align.justify_center"))
                                textStyle.children.add(ElementAction(context, ElementActionType.JustifyCenter, this@EditorElement))
                            if (isSupported("${typeKey}.align.justify_right"))
                                textStyle.children.add(ElementAction(context, ElementActionType.JustifyRight, this@EditorElement))
                            if (isSupported("${typeKey}.align.justify_full"))
                                textStyle.children.add(ElementAction(context, ElementActionType.JustifyFull, this@EditorElement))
                        }

                        if (textStyle.children.isNotEmpty())
                            add(textStyle)
                    }
                    if (permitted("text_spacing")) {
                        val textStyle = ElementAction(context, ElementActionType.SpacingAll, this@EditorElement)

                        if (!type.hasTiming && isSupported("${typeKey}.spacing.paragraph"))
                            textStyle.children.add(ElementAction(context, ElementActionType.ParagraphSpacing, this@EditorElement))
                        if (isSupported("${typeKey}.spacing.line"))
                            textStyle.children.add(ElementAction(context, ElementActionType.LineSpacing, this@EditorElement))
                        if (!type.hasTiming && isSupported("${typeKey}.spacing.word"))
                            textStyle.children.add(ElementAction(context, ElementActionType.WordSpacing, this@EditorElement))
                        if (isSupported("${typeKey}.spacing.letter"))
                            textStyle.children.add(ElementAction(context, ElementActionType.LetterSpacing, this@EditorElement))
                        if (!type.hasTiming && isSupported("${typeKey}.spacing.margin"))
                            textStyle.children.add(ElementAction(context, ElementActionType.Indent, this@EditorElement))

                        if (textStyle.children.isNotEmpty())
                            add(textStyle)
                    }
                }
                ElementType.template, ElementType.page, ElementType.unknown, ElementType.qrCode, ElementType.multiSelect, ElementType.videoPart -> {
                }
                ElementType.image -> {
                    // Replace is offered either when content editing is permitted or when the
                    // permissions list fixed choices to pick from.
                    if ((permitted("image_content") || !imageOptions().isNullOrEmpty()) &&
                        isSupported("${typeKey}.replace")
                    )
                        add(ElementAction(context, ElementActionType.ReplaceImage, this@EditorElement))

                    // Crop is offered only for top-level elements, never for a child.
                    if (permitted("image_crop") && parentId == null && isSupported("${typeKey}.crop"))
                        add(ElementAction(context, ElementActionType.Crop, this@EditorElement))

                    // Background removal needs a non-empty url, a background not yet removed,
                    // content permission, no fixed image choices, and the feature switch turned
                    // on.
                    if (url?.isNotEmpty() == true && !backgroundRemoved && permitted("image_content") &&
                        imageOptions().isNullOrEmpty() && isBackgroundRemovalEnabled() && isSupported("${typeKey}.remove_background")
                    )
                        add(ElementAction(context, ElementActionType.RemoveBackground, this@EditorElement))

                    if (permitted("%s_opacity".format(actionsMask)) && isSupported("${typeKey}.opacity"))
                        add(ElementAction(context, ElementActionType.Opacity, this@EditorElement))
                    // Flipping an image is gated by the image type's rotation permission.
                    if (permitted("%s_rotation".format(ElementType.image.functionName)) && isSupported("${typeKey}.flip")) {
                        val flip = ElementAction(context, ElementActionType.FlipAll, this@EditorElement)
                        flip.children.add(ElementAction(context, ElementActionType.FlipHorizontal, this@EditorElement))
                        flip.children.add(ElementAction(context, ElementActionType.FlipVertical, this@EditorElement))
                        add(flip)
                    }

                    // Reduces the url to the part before the first slash that is followed by a
                    // non-digit; this short name is matched against the background image list
                    // below.
                    val urlFileName = URL_STRIPPING_REGEX.replace(url.orEmpty().trim(), "").trim()
                    // Free users only need the two isSupported checks. Paid users also need
                    // deletion permission, checked under type.name, and backgroundPermissions
                    // whose basic.image is not false and whose "images" list is absent or has an
                    // entry containing urlFileName. Null backgroundPermissions blocks paid users.
                    // For example, url "4567/photo.jpg" gives "4567", which matches a list entry
                    // "x/4567_big.png".
                    if (!isPaidUser() ||
                        permitted("%s_deletion".format(type.name)) && backgroundPermissions?.let { joBackgroundPermissions ->
                            joBackgroundPermissions.optJSONObject("basic")?.optBoolean("image") != false &&
                            joBackgroundPermissions.optJSONObject("images")?.optJSONArray("list")?.let { jaImages ->
                                urlFileName.isNotEmpty() && jaImages.stringList().any { it.contains(urlFileName) }
                            } != false
                        } == true)
                    {
                        if (isSupported("${typeKey}.use_as_background") && isSupported(ElementType.background.typeKey + ".replace"))
                            add(ElementAction(context, ElementActionType.UseAsBackground, this@EditorElement))
                    }
                }
                // Logos check the logo_* permissions and icons the icon_* permissions; this flag
                // reuses the replace permission for the background-removal gate as well.
                ElementType.logo, ElementType.icon -> {
                    val userCanReplaceImage =
                        type == ElementType.logo && permitted("logo_replace")
                        || type == ElementType.icon && permitted("icon_replace")

                    if ((userCanReplaceImage || !imageOptions().isNullOrEmpty()) &&
                        isSupported("${typeKey}.replace")
                    )
                        add(ElementAction(context, ElementActionType.ReplaceElement, this@EditorElement))

                    // Background removal applies only to raster artwork; vector logos and icons
                    // get recolor actions instead.
                    if (!isVector) {
                        if (url?.isNotEmpty() == true && !backgroundRemoved && userCanReplaceImage &&
                            imageOptions().isNullOrEmpty() && isBackgroundRemovalEnabled() && isSupported("${typeKey}.remove_background")
                        )
                            add(ElementAction(context, ElementActionType.RemoveBackground, this@EditorElement))
                    }

                    // The color permission and fill support come first; stroke actions also need
                    // at least one parsed stroke and the matching stroke permission.
                    if (isVector && (type == ElementType.logo && permitted("logo_colour") || type == ElementType.icon && permitted("icon_colour")) && isSupported("${typeKey}.fill.color")) {
                        addVectorShapeActionsIntoArrayWithElement(this, this@EditorElement, context)

                        if (vectorStrokes?.isNotEmpty() == true && (type == ElementType.logo && permitted("logo_stroke") || type == ElementType.icon && permitted("icon_stroke"))) {
                            if (isSupported("${typeKey}.stroke.color"))
                                add(ElementAction(context, ElementActionType.StrokeColor, this@EditorElement))

                            if (isSupported("${typeKey}.stroke.width"))
                                add(ElementAction(context, ElementActionType.Stroke, this@EditorElement))
                        }
                    }

                    if (permitted("%s_opacity".format(actionsMask)) && isSupported("${typeKey}.opacity"))
                        add(ElementAction(context, ElementActionType.Opacity, this@EditorElement))
                    // Flip for vector logos and icons uses the sticker type's rotation permission
                    // name, not their own.
                    if (isVector && permitted("%s_rotation".format(ElementType.sticker.functionName))) {
                        val flip = ElementAction(context, ElementActionType.FlipAll, this@EditorElement)
                        if (isSupported("${typeKey}.flip.horizontal"))
                            flip.children.add(ElementAction(context, ElementActionType.FlipHorizontal, this@EditorElement))
                        if (isSupported("${typeKey}.flip.vertical"))
                            flip.children.add(ElementAction(context, ElementActionType.FlipVertical, this@EditorElement))
                        if (flip.children.isNotEmpty())
                            add(flip)
                    }
                }
                // Removing a background needs either an image url with the "image" permission or a
                // fill color with the "color" permission.
                ElementType.background -> {
                    if ((permitted("image") && this@EditorElement.url != null || permitted("color") && fillColor != null) &&
                        isSupported("${typeKey}.remove")
                    )
                        add(ElementAction(context, ElementActionType.Delete, this@EditorElement))

                    if ((permitted("image") || !imageOptions().isNullOrEmpty()) &&
                        isSupported("${typeKey}.replace")
                    )
                        add(ElementAction(context, ElementActionType.ReplaceImage, this@EditorElement))

                    if (permitted("image") && this@EditorElement.url != null && parentId == null && isSupported("${typeKey}.crop"))
                        add(ElementAction(context, ElementActionType.Crop, this@EditorElement))

                    if (this@EditorElement.url?.isNotEmpty() == true && !backgroundRemoved && permitted("image") &&
                        imageOptions().isNullOrEmpty() && isBackgroundRemovalEnabled() && isSupported("${typeKey}.remove_background")
                    )
                        add(ElementAction(context, ElementActionType.RemoveBackground, this@EditorElement))

                    if (permitted("color") && isSupported("${typeKey}.color"))
                        add(ElementAction(context, ElementActionType.FillColor, this@EditorElement))
                    // With no permissions object, opacity is allowed. Otherwise the top-level
                    // "opacity" flag decides, and when it is missing the default is true for free
                    // users and false for paid ones. An image url is also required.
                    if ((permissions == null || permissions?.optBoolean("opacity", !isPaidUser()) == true) &&
                        this@EditorElement.url != null &&
                        isSupported("${typeKey}.opacity")
                    )
                        add(ElementAction(context, ElementActionType.Opacity, this@EditorElement))
                    if (permitted("image") && this@EditorElement.url != null && isSupported("${typeKey}.flip")) {
                        val flip = ElementAction(context, ElementActionType.FlipAll, this@EditorElement)
                        flip.children.add(ElementAction(context, ElementActionType.FlipHorizontal, this@EditorElement))
                        flip.children.add(ElementAction(context, ElementActionType.FlipVertical, this@EditorElement))
                        add(flip)
                    }
                }
                ElementType.shape -> {
                    if (permitted("vector_colour")) {
                        if (isSupported("${typeKey}.fill.color"))
                            add(ElementAction(context, ElementActionType.FillColor, this@EditorElement))
                        if (isSupported("${typeKey}.stroke.color"))
                            add(ElementAction(context, ElementActionType.StrokeColor, this@EditorElement))
                    }
                    if (permitted("vector_stroke") && isSupported("${typeKey}.stroke.width"))
                        add(ElementAction(context, ElementActionType.Stroke, this@EditorElement))

                    if (permitted("%s_opacity".format(actionsMask)) && isSupported("${typeKey}.opacity"))
                        add(ElementAction(context, ElementActionType.Opacity, this@EditorElement))
                    // FlipAll is added only when at least one flip direction is supported.
                    if (permitted("%s_rotation".format(actionsMask))) {
                        val imageBox = ElementAction(context, ElementActionType.FlipAll, this@EditorElement)
                        if (isSupported("${typeKey}.flip.horizontal"))
                            imageBox.children.add(ElementAction(context, ElementActionType.FlipHorizontal, this@EditorElement))
                        if (isSupported("${typeKey}.flip.vertical"))
                            imageBox.children.add(ElementAction(context, ElementActionType.FlipVertical, this@EditorElement))

                        if (imageBox.children.isNotEmpty())
                            add(imageBox)
                    }
                    // A shape can be turned into an image box only when image content may be
                    // edited.
                    if (permitted("image_content") && isSupported("${typeKey}.image_box"))
                        add(ElementAction(context, ElementActionType.ConvertToImageBox, this@EditorElement))
                }
                ElementType.sticker -> {
                    // A photo-frame sticker gets the same replace, crop and flip actions as an
                    // image.
                    if (photoFrame) {
                        if ((permitted("image_content") || !imageOptions().isNullOrEmpty()) &&
                            isSupported("${typeKey}.replace")
                        )
                            add(ElementAction(context, ElementActionType.ReplaceImage, this@EditorElement))

                        if (permitted("image_crop") && parentId == null && isSupported("${typeKey}.crop"))
                            add(ElementAction(context, ElementActionType.Crop, this@EditorElement))

                        if (permitted("%s_rotation".format(ElementType.image.functionName)) && isSupported("${typeKey}.flip")) {
                            val flip = ElementAction(context, ElementActionType.FlipAll, this@EditorElement)
                            flip.children.add(ElementAction(context, ElementActionType.FlipHorizontal, this@EditorElement))
                            flip.children.add(ElementAction(context, ElementActionType.FlipVertical, this@EditorElement))
                            add(flip)
                        }
                    }

                    if (permitted("vector_colour") && isSupported("${typeKey}.fill.color"))
                        addVectorShapeActionsIntoArrayWithElement(this, this@EditorElement, context)

                    if (vectorStrokes?.isNotEmpty() == true && permitted("vector_stroke")) {
                        if (isSupported("${typeKey}.stroke.color"))
                            add(ElementAction(context, ElementActionType.StrokeColor, this@EditorElement))

                        if (isSupported("${typeKey}.stroke.width"))
                            add(ElementAction(context, ElementActionType.Stroke, this@EditorElement))
                    }

                    if (permitted("%s_opacity".format(actionsMask)) && isSupported("${typeKey}.opacity"))
                        add(ElementAction(context, ElementActionType.Opacity, this@EditorElement))

                    // Flip is withheld whenever the sticker has texts.
                    if (permitted("%s_rotation".format(actionsMask)) && (stickerTexts.isNullOrEmpty())) {
                        val flip = ElementAction(context, ElementActionType.FlipAll, this@EditorElement)
                        if (isSupported("${typeKey}.flip.horizontal"))
                            flip.children.add(ElementAction(context, ElementActionType.FlipHorizontal, this@EditorElement))
                        if (isSupported("${typeKey}.flip.vertical"))
                            flip.children.add(ElementAction(context, ElementActionType.FlipVertical, this@EditorElement))

                        if (flip.children.isNotEmpty())
                            add(flip)
                    }
                    // Sticker Ungroup is gated by the group type's "ungroup" support key, not the
                    // sticker's own.
                    if (stickerTexts != null) {
                        if (stickerTexts!!.isNotEmpty() && isSupported(ElementType.group.typeKey + ".ungroup"))
                            add(ElementAction(context, ElementActionType.Ungroup, this@EditorElement))
                    }
                }
                ElementType.video -> {
                    if ((permitted("video_replace") || !videoOptions().isNullOrEmpty()) &&
                        isSupported("${typeKey}.replace")
                    )
                        add(ElementAction(context, ElementActionType.ReplaceVideo, this@EditorElement))

                    if (isYouTubeVideo && url != null && "www.youtu.be/$url".parseYouTubeId() != null)
                        add(ElementAction(context, ElementActionType.ViewVideo, this@EditorElement))

                    // All six playback toggles come as one block and apply only to YouTube videos.
                    if (isYouTubeVideo && permitted("video_flags") && isSupported("${typeKey}.flags")) {
                        add(ElementAction(context, ElementActionType.Autoplay, this@EditorElement))
                        add(ElementAction(context, ElementActionType.Mute, this@EditorElement))
                        add(ElementAction(context, ElementActionType.MoveToNext, this@EditorElement))
                        add(ElementAction(context, ElementActionType.VideoControls, this@EditorElement))
                        add(ElementAction(context, ElementActionType.Fullscreen, this@EditorElement))
                        add(ElementAction(context, ElementActionType.Loop, this@EditorElement))
                    }
                }
                ElementType.group -> {
                    if (permitted("%s_opacity".format(actionsMask)) && isSupported("${typeKey}.opacity"))
                        add(ElementAction(context, ElementActionType.Opacity, this@EditorElement))
                }
                // Replace, Crop, Opacity and FlipAll with both directions are added for these
                // stickers with no permission or support checks. An imageSticker gets
                // ReplaceImage, the other two get ReplaceElement.
                ElementType.svgSticker, ElementType.imageSticker, ElementType.elementSticker -> {
                    val elementReplace = ElementAction(
                        context,
                        if (this@EditorElement.type == ElementType.imageSticker) ElementActionType.ReplaceImage else ElementActionType.ReplaceElement,
                        this@EditorElement
                    )
                    add(elementReplace)

                    if (this@EditorElement.type == ElementType.svgSticker) {
                        // Shape ids must be integer strings here; toInt throws
                        // NumberFormatException otherwise. The distinct ids of filled shapes are
                        // collected. Null, when no shapes were parsed, or more than three ids add
                        // a generic FillColor. Then one VectorFillColor is added per id, indexed
                        // by id. For example, ids 0, 2, 5 give three indexed actions; four ids add
                        // FillColor plus four.
                        val fillColorsCount = vectorShapes?.filter { it.fillColor != null }?.map {
                            it.id.toInt()
                        }?.sorted()?.toSet()
                        if (fillColorsCount == null || fillColorsCount.size > 3)
                            add(ElementAction(context, ElementActionType.FillColor, this@EditorElement))

                        fillColorsCount?.forEach { colorMenuIndex ->
                            add(ElementAction(context, ElementActionType.VectorFillColor, this@EditorElement, colorMenuIndex))
                        }
                        // Both values are set by parseShapeElementFromDictIntoElement or seeded
                        // from the first inner stroke; without both, no stroke actions are
                        // offered.
                        if (strokeColor != null && strokeWidth != null) {

                            add(ElementAction(context, ElementActionType.StrokeColor, this@EditorElement))
                            add(ElementAction(context, ElementActionType.Stroke, this@EditorElement))
                        }
                    }

                    add(ElementAction(context, ElementActionType.Crop, this@EditorElement))

                    // Support is checked under the image type's key whatever this element's type
                    // is.
                    if (url?.isNotEmpty() == true && !backgroundRemoved && isBackgroundRemovalEnabled() &&
                        isSupported("image.remove_background")
                    )
                        add(ElementAction(context, ElementActionType.RemoveBackground, this@EditorElement))

                    add(ElementAction(context, ElementActionType.Opacity, this@EditorElement))

                    val flip = ElementAction(context, ElementActionType.FlipAll, this@EditorElement)
                    flip.children.add(ElementAction(context, ElementActionType.FlipHorizontal, this@EditorElement))
                    flip.children.add(ElementAction(context, ElementActionType.FlipVertical, this@EditorElement))
                    add(flip)
                }
            }

            if (actionsMask.isNotEmpty()) {
                // Animate and AddLink are for top-level elements without timing only. AddLink is
                // also withheld when a link exists and for videos.
                if (!type.hasTiming && parentId == null) {
                    if (isAnimationFileEnabled() && permitted("function_animation_file"))
                        add(ElementAction(context, ElementActionType.Animate, this@EditorElement))
                    if (link == null && typeKey != ElementType.video.typeKey && isSupported("${typeKey}.link"))
                        add(ElementAction(context, ElementActionType.AddLink, this@EditorElement))
                }

                if (!locked && permitted("%s_position".format(actionsMask)) && isSupported("${typeKey}.lock"))
                    add(ElementAction(context, ElementActionType.Lock, this@EditorElement))

                // YouTube videos never get rotation.
                if (permitted("%s_rotation".format(actionsMask)) && !isYouTubeVideo && isSupported("${typeKey}.rotate")) {
                    val imageBox = ElementAction(context, ElementActionType.RotateAll, this@EditorElement)
                    imageBox.children.add(ElementAction(context, ElementActionType.RotateLeft, this@EditorElement))
                    imageBox.children.add(ElementAction(context, ElementActionType.RotateClear, this@EditorElement))
                    imageBox.children.add(ElementAction(context, ElementActionType.RotateRight, this@EditorElement))
                    add(imageBox)
                }

                if (!type.hasTiming && permitted("%s_position".format(actionsMask)) && isSupported("${typeKey}.alignment")) {
                    add(ElementAction(context, ElementActionType.Alignment, this@EditorElement))
                }

                if (permitted("%s_duplication".format(actionsMask)) && isSupported("${typeKey}.duplicate"))
                    add(ElementAction(context, ElementActionType.Duplicate, this@EditorElement))

                // Layer ordering is for top-level elements only. ManageLayers is added for every
                // type without timing, with no support check, so for those types the menu is never
                // empty.
                if (permitted("%s_z_index".format(actionsMask)) && parentId == null) {
                    val layerOrder = ElementAction(context, ElementActionType.LayerOrderAll, this@EditorElement)
                    if (isSupported("${typeKey}.send.forward"))
                        layerOrder.children.add(ElementAction(context, ElementActionType.BringToFront, this@EditorElement))
                    if (isSupported("${typeKey}.send.backward"))
                        layerOrder.children.add(ElementAction(context, ElementActionType.SendToBack, this@EditorElement))
                    if (isSupported("${typeKey}.send.top"))
                        layerOrder.children.add(ElementAction(context, ElementActionType.SendToTop, this@EditorElement))
                    if (isSupported("${typeKey}.send.bottom"))
                        layerOrder.children.add(ElementAction(context, ElementActionType.SendToBottom, this@EditorElement))
                    if (!type.hasTiming)
                        layerOrder.children.add(ElementAction(context, ElementActionType.ManageLayers, this@EditorElement))

                    if (layerOrder.children.isNotEmpty())
                        add(layerOrder)
                }

                // Group is offered only when isPaidUser() returns false, and only for top-level
                // elements that are not texts inside stickers.
                if (!type.hasTiming && !isPaidUser() && type != ElementType.textInsideSticker &&
                    parentId == null && isSupported("${ElementType.multiSelect.typeKey}.group")
                )
                    add(ElementAction(context, ElementActionType.Group, this@EditorElement))
            }

            // No actions are offered when animating and linking are the only ones left
            if (asSequence().map { it.type }.minus(ElementActionType.Animate).minus(ElementActionType.AddLink).count() == 0)
                // An empty list also counts 0 here. [Animate, AddLink] is cleared, while [Animate,
                // Lock] is kept whole, Animate included.
                clear()
        }
    }

    // Falls back to the element id when no mediaId exists.
    override val licenseId get() = mediaId ?: this.id
    override val thumbSize get() = size

    // Copies the other license's id into mediaId when this element has one; otherwise the
    // element's own id is replaced. That also changes the preference key of thumbState and the
    // path of thumbFile. size always takes the other's thumbSize.
    override fun copyLicenseDataFrom(other: Licenseable) {
        super.copyLicenseDataFrom(other)
        if (mediaId != null)
            mediaId = other.licenseId
        else
            id = other.licenseId
        size = other.thumbSize
    }

    // A sticker counts only when it is a photo frame; every type not listed is excluded.
    fun isEditableInPrintFlow() = when (type) {
        ElementType.text, ElementType.image, ElementType.background -> true
        ElementType.sticker -> photoFrame
        else -> false
    }

    // Guards against endless recursion in isEditable, which can call itself through sticker texts,
    // group children and parent. For example, a sticker asks its text, the text asks its parent,
    // and the sticker's flag makes that inner call return false.
    private var editableCheckInProgress = false

    // Returns true at the first per-type rule that finds something editable. Failing that, it
    // checks layer ordering under the group type's keys, then an editable parent, then animation
    // or link support. The finally block clears the guard on every return path.
    fun isEditable(): Boolean {
        if (editableCheckInProgress)
            return false
        editableCheckInProgress = true
        try {
        val type = type
        val typeKey = type.typeKey
        val actionsMask = type.functionName

        when (type) {
            ElementType.template, ElementType.page, ElementType.unknown, ElementType.multiSelect, ElementType.videoPart, ElementType.qrCode -> {
            }
            // These sticker types and textSticker are always editable, whatever the permissions.
            ElementType.textSticker, ElementType.imageSticker, ElementType.elementSticker, ElementType.svgSticker ->
                return true
            ElementType.text, ElementType.textInsideSticker -> {
                if (permitted("text_change_content") && isSupported("${typeKey}.content"))
                    return true
            }
            ElementType.sticker -> {
                val stickerCanBeReplaced =
                    (photoFrame && permitted("image_content") && isSupported("${typeKey}.replace")) ||
                    (photoFrame && permitted("image_crop") && isSupported("${typeKey}.crop"))

                if (stickerCanBeReplaced)
                    return true

                val stickerCanBeRecolored = permitted("vector_colour") && !vectorShapes.isNullOrEmpty() && isSupported("${typeKey}.fill.color")

                if (stickerCanBeRecolored)
                    return true

                val strokeCanBeEdited = permitted("vector_stroke") && !vectorStrokes.isNullOrEmpty() &&
                                        (isSupported("${typeKey}.stroke.color") || isSupported("${typeKey}.stroke.width"))

                if (strokeCanBeEdited)
                    return true

                val opacityCanBeChanged = permitted("%s_opacity".format(actionsMask)) && isSupported("${typeKey}.opacity")
                val rotationCanBeChanged = permitted("%s_rotation".format(actionsMask)) && (isSupported("$typeKey.rotate") || isSupported("$typeKey.flip.horizontal") || isSupported("$typeKey.flip.vertical"))

                if (opacityCanBeChanged || rotationCanBeChanged)
                    return true

                // Each text asks isEditable in turn; its parent check sees the guard set on this
                // sticker and yields false.
                val textCanBeEdited = this.stickerTexts?.any { it.isEditable() } == true

                if (textCanBeEdited)
                    return true
            }
            ElementType.image -> {
                if ((permitted("image_content") && isSupported("${typeKey}.replace") ||
                     permitted("image_crop") && isSupported("${typeKey}.crop")
                    ) || permitted("%s_opacity".format(actionsMask)) && isSupported("${typeKey}.opacity")
                )
                    return true
            }
            ElementType.logo -> {
                val imageCanBeReplaced =
                    permitted("logo_replace") && isSupported("${typeKey}.replace")

                if (imageCanBeReplaced)
                    return true

                val stickerCanBeRecolored = permitted("logo_colour") && !vectorShapes.isNullOrEmpty() && isSupported("${typeKey}.fill.color")

                if (stickerCanBeRecolored)
                    return true

                val strokeCanBeEdited = permitted("logo_stroke") && !vectorStrokes.isNullOrEmpty() &&
                                        (isSupported("${typeKey}.stroke.color") || isSupported("${typeKey}.stroke.width"))

                if (strokeCanBeEdited)
                    return true

                val opacityCanBeChanged = permitted("%s_opacity".format(actionsMask)) && isSupported("${typeKey}.opacity")

                if (opacityCanBeChanged)
                    return true
            }
            ElementType.icon -> {
                val imageCanBeReplaced =
                    permitted("icon_replace") && isSupported("${typeKey}.replace")

                if (imageCanBeReplaced)
                    return true

                val stickerCanBeRecolored = permitted("icon_colour") && !vectorShapes.isNullOrEmpty() && isSupported("${typeKey}.fill.color")

                if (stickerCanBeRecolored)
                    return true

                val strokeCanBeEdited = permitted("icon_stroke") && !vectorStrokes.isNullOrEmpty() &&
                                        (isSupported("${typeKey}.stroke.color") || isSupported("${typeKey}.stroke.width"))

                if (strokeCanBeEdited)
                    return true

                val opacityCanBeChanged  = permitted("%s_opacity".format(actionsMask)) && isSupported("${typeKey}.opacity")

                if (opacityCanBeChanged)
                    return true
            }
            // A null permissions object makes the opacity test true, because null != false holds.
            ElementType.background -> {
                val editableByType =
                    permitted("image") && isSupported("${typeKey}.replace") ||
                    permitted("color") && isSupported("${typeKey}.color") ||
                    permissions?.optBoolean("opacity", !isPaidUser()) != false && isSupported("${typeKey}.opacity")

                if (editableByType)
                    return true
            }
            ElementType.shape -> {
                if (permitted("vector_colour") && isSupported("${typeKey}.fill.color") ||
                    permitted("vector_stroke") && (isSupported("${typeKey}.stroke.color") || isSupported("${typeKey}.stroke.width")) ||
                    permitted("%s_opacity".format(actionsMask)) && isSupported("${typeKey}.opacity") ||
                    permitted("%s_rotation".format(actionsMask)) && (isSupported("${typeKey}.rotate") || isSupported("${typeKey}.flip.horizontal") || isSupported("${typeKey}.flip.vertical")))
                    return true
            }
            ElementType.video -> {
                val videoCanBeReplaced =
                    permitted("video_replace") && isSupported("${typeKey}.replace")

                if (videoCanBeReplaced)
                    return true

                val videoCanHaveFlags = permitted("video_flags") && isSupported("${typeKey}.flags") && isYouTubeVideo

                if (videoCanHaveFlags)
                    return true
            }
            // If ungrouping is supported the group counts as editable; if not, it is editable only
            // when some child is.
            ElementType.group -> {
                if (!isSupported("${typeKey}.ungroup")) {
                    if (subElements?.any { it.isEditable() } == true)
                        return true
                } else {
                    return true
                }
            }
        }

        // All four send keys are checked under the group type's key, whatever this element's type
        // is.
        if (permitted("%s_z_index".format(actionsMask)) && parentId == null &&
            isSupported("${ElementType.group.typeKey}.send.forward") &&
            isSupported("${ElementType.group.typeKey}.send.backward") &&
            isSupported("${ElementType.group.typeKey}.send.top") &&
            isSupported("${ElementType.group.typeKey}.send.bottom"))
            return true

        // Editable parents make a child editable. Otherwise a top-level element without timing
        // qualifies when animation is available or, for anything but video, linking is supported.
        return parent?.isEditable() == true ||
               actionsMask.isNotEmpty() && !type.hasTiming && parentId == null &&
               (isAnimationFileEnabled() && permitted("function_animation_file") ||
                typeKey != ElementType.video.typeKey && isSupported("${typeKey}.link"))
        } finally {
            editableCheckInProgress = false
        }
    }

    // Types with timing are always supported. With no pushData the miss is logged and true is
    // returned. With no "element" object in pushData the answer is false. Otherwise the exact key
    // is read, falling back to "default." plus the text after the first dot, and then to true. For
    // example, "image.align.left" falls back to "default.align.left".
    private fun isSupported(keyValuePath: String): Boolean {
        if (type.hasTiming)
            return true

        val pushData = Dorderio.pushData
        if (pushData == null) {
            CrashReporter.logMessage("Can't get supported in EditorElement")
            return true
        }

        val joElement = pushData.optJSONObject("element") ?: return false
        return joElement.optBoolean(keyValuePath, joElement.optBoolean("default." + keyValuePath.substringAfter('.'), true))
    }

    /** Takes account of the persisted thumb state. */
    var thumbState: ThumbState
        get() {
            // Reads preferences on every access with no caching; the key depends on id, so
            // changing id points the same element at a different saved state.
            var savedState: ThumbState? = null
            val prefs = getDefault()
            val prefKey = "prefsKeyThumbStateFor_$id"

            try {
                val json = prefs.getString(prefKey, null)

                // A missing value or an empty "{}" counts as nothing saved.
                if (json != null && json != "{}") {
                    val thumbStateType = object : TypeToken<ThumbState>() {}.type
                    savedState = try {
                        getGson().fromJson<ThumbState>(json, thumbStateType)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        // Same duplicate-key retry as for versions: the JSON is parsed as a
                        // JsonElement, written back with toJsonString, and deserialized again; any
                        // other failure leaves savedState null.
                        if (t is JsonSyntaxException && t.message?.contains("duplicate key") == true) {
                            warn(Exception("Duplicate JSON key, falling back to remove duplicates and retry", t))
                            try {
                                getGson().fromJson(json, object : TypeToken<JsonElement>() {})?.let {
                                    gson.fromJson<ThumbState>(it.toJsonString(), thumbStateType)
                                }
                            } catch (e: CancellationException) {
                                throw e
                            } catch (t2: Throwable) {
                                error(Exception("$thumbStateType cannot be deserialized from $json", t2))
                                null
                            }
                        } else {
                            error(Exception("$thumbStateType cannot be deserialized from $json", t))
                            null
                        }
                    }
                }
            } catch (t: Throwable) {
                if (t is CancellationException)
                    throw t
                else
                    logThrowable(Log.ERROR, t)
            }

            // Whenever nothing is saved or parsing failed, the state comes from the element's
            // current flip, rotation and opacity.
            return savedState ?: baseThumbState
        }
        set(thumbState) {
            // Overwrites the whole saved state for this id with its JSON form; the getter returns
            // it from then on.
            val prefKey = "prefsKeyThumbStateFor_$id"

            getDefault().edit2().putString(prefKey, thumbState.toJsonString()).apply()
        }

    // Built fresh from current fields on each access, so it reflects later edits to flips,
    // rotation and opacity.
    val baseThumbState: ThumbState get() = ThumbState(flippedHorizontally, flippedVertically, rotation, opacity)

    // thumbUrl is used as is when it is a non-null non-http value, when it equals url (both null
    // included) or for YouTube. An http url otherwise gets its thumb segment replaced by "/tab/"
    // on tablets or "/mobile/" elsewhere. For example, a null thumbUrl with an http url gives the
    // "/mobile/" variant on a phone.
    val layerUrl get() = if (thumbUrl?.startsWithHttp == false || thumbUrl == url || isYouTubeVideo)
        thumbUrl
    else if (url?.startsWithHttp == true)
        url!!.run {
            if (getBooleanRes(R.bool.is_tablet))
                replaceThumbSegment("/tab/")
            else
                replaceThumbSegment("/mobile/")
        }
    else {
        url
    }

    // Each access goes through thumbFileFor, which creates the thumbnails directory if needed.
    val thumbFile get() = thumbFileFor(id)
}
