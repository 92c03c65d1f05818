/*
 * Converts editor elements into on-screen stickers and back, and stores lists of elements as JSON
 * in user preferences under a per-id key. The extension convertToSticker picks a text, SVG or
 * bitmap path by element type and hands the resulting sticker, or null, to a callback. The generic
 * convertToSticker wraps it and places the sticker against a StickerTarget, setting opacity, lock,
 * timing, crop, flip, scale, rotation and position, then calls back on the main dispatcher.
 * stickerToElement reverses the placement, dividing by the same target scale and size so positions
 * are kept as fractions of the target. saveElements serialises each element through toJson2, and
 * elementsFromJson builds elements from the stored array.
 */
package com.dorderio.app.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.dorderio.app.utilities.cacheFileName
import com.dorderio.app.utilities.cropDrawable
import com.dorderio.app.utilities.isItalic
import com.dorderio.app.utilities.jsonObject
import com.dorderio.app.utilities.mapObjectsTo
import com.dorderio.app.utilities.mimeType
import com.dorderio.app.utilities.pictureOrNull
import com.dorderio.app.utilities.pingUrl
import com.dorderio.app.utilities.toLargeUrl
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.TextSticker
import com.dorderio.businesscards.R
import com.dorderio.core.base.cacheDir
import com.dorderio.core.base.getBooleanRes
import com.dorderio.core.base.gson
import com.dorderio.core.base.putString
import com.dorderio.core.base.remove
import com.dorderio.core.util.awaitBitmap
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.fileRequest
import com.dorderio.core.util.limitSize
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.nonEmptyOrNull
import com.dorderio.core.util.startsWithHttp
import com.dorderio.core.util.urlRequest
import com.dorderio.core.util.withDispatcher
import com.google.gson.reflect.TypeToken
import com.pixplicity.sharp.Sharp
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own; stored elements live in userPrefs and downloaded bitmaps in files
 * under cacheDir.
 */
object StickerElements {
    /**
     * Converts this element into a sticker and hands it on with [callback].
     */
    suspend fun EditorElement.convertToSticker(
        caller: Context,
        staticTarget: StickerTarget?,
        callback: suspend (Context, Sticker?) -> Unit
    ) {
        // The SVG, image/element and fallback branches each invoke the callback before returning;
        // the text branch leaves that to StickerFontLoader.
        when (type) {
            ElementType.textSticker -> {
                withContext(mainDispatcher()) {
                    convertTextSticker(caller, this@convertToSticker, staticTarget, callback)
                }
            }
            ElementType.svgSticker -> {
                // For SVG stickers url is a local file path, not a URL, and must be non-null.
                val f = File(url!!)
                // If the SVG can't be turned into a picture, a transparent ARGB_8888 bitmap of the
                // element's size is used instead, each side rounded and raised to at least 1, e.g.
                // 0.4 x 120.6 gives 1 x 121; size must then be non-null.
                var drawable: Drawable? = Sharp.loadFile(f).pictureOrNull()?.cropDrawable()
                                            ?: BitmapDrawable(caller.resources, Bitmap.createBitmap(size!!.widthValue.roundToInt().coerceAtLeast(1), size!!.heightValue.roundToInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888))

                // The SVG path is kept as fileUrl; stickerToElement prefers sticker.tag.fileUrl
                // over url when it rebuilds the element.
                val media = Media(Media.typeAsset)
                media.fileUrl = url

                size?.let { media.size = it }

                val drawableSticker = DrawableSticker(drawable!!, media, DrawableSticker.Type.SVG)
                drawableSticker.fillColorValue = fillColor
                drawableSticker.strokeColorValue = strokeColor
                drawableSticker.strokeWidthValue = strokeWidth

                if (!vectorShapes.isNullOrEmpty()) {
                    drawableSticker.stickerTags = ArrayList()
                    // Each vector shape becomes a StickerTag keyed by its id parsed as Int; a
                    // missing fill colour becomes "#000000" with no fill opacity, and stroke
                    // opacity is kept only when the shape has a stroke colour.
                    vectorShapes!!.mapTo(drawableSticker.stickerTags!!) { tag ->
                        DrawableSticker.StickerTag(
                            tag.id.toInt(),
                            tag.fillColor ?: "#000000",
                            tag.fillColor?.let { tag.opacity },
                            tag.strokeColor?.let { tag.strokeOpacity }
                        )
                    }
                }

                // caller is passed both as the caller and as the context the callback receives.
                callConvertToStickerComplete(caller, staticTarget, caller, this@convertToSticker, callback, drawableSticker)
            }
            else -> {
                // Types other than image and element stickers produce no sticker, so the callback
                // gets null.
                if (type == ElementType.imageSticker || type == ElementType.elementSticker)
                    convertImageOrElementSticker(caller, this@convertToSticker, staticTarget, callback)
                else
                    callConvertToStickerComplete(caller, staticTarget, caller, this@convertToSticker, callback, null)
            }
        }
    }

    /**
     * Loads the bitmap of an image or element sticker, from a local file when there is one and online otherwise.
     */
    private suspend fun convertImageOrElementSticker(
        caller: Context,
        element: EditorElement,
        staticTarget: StickerTarget?,
        callback: suspend (Context, Sticker?) -> Unit
    ) {
        with (element) {
            // Only URLs starting with http get a cache file, named from the URL by cacheFileName
            // under cacheDir; local paths and a null url leave it null.
            val thumbnailFile = url?.takeIf { it.startsWithHttp }?.let { File(cacheDir, it.cacheFileName()) }
            // An existing cache file wins; with no cache file, a file: URL becomes a File through
            // its URI and any other non-http string is taken as a plain path; an http URL whose
            // cache file is missing, or a null url, gives null and forces online loading.
            val localOrOnlineFile = when {
                thumbnailFile?.exists() == true -> thumbnailFile
                thumbnailFile == null ->
                    when {
                        url != null && url!!.startsWith("file:") -> File(URL(url).toURI())
                        url != null && !url!!.startsWithHttp -> File(url!!)
                        else -> null
                    }
                else -> null
            }

            // Only attempt online loading if we have no local source for the sticker
            var bitmap: Bitmap? = null
            // The online request uses toLargeUrl with "/tab/" when the is_tablet boolean resource
            // is true and "/mobile/" otherwise.
            val finalOnlineUrl = if (localOrOnlineFile != null) null
                                 else url?.toLargeUrl(if (getBooleanRes(R.bool.is_tablet)) "/tab/" else "/mobile/")

            if (localOrOnlineFile != null)
                // Local files load without limitSize; only the online requests apply it.
                bitmap = localOrOnlineFile.fileRequest().awaitBitmap()
            else
                bitmap = finalOnlineUrl.urlRequest().apply { limitSize() }.awaitBitmap()

            // The fallback runs only when the large-URL load gave null and pingUrl(finalOnlineUrl)
            // returns false; it tries the original url first, then thumbUrl.
            if (bitmap == null && finalOnlineUrl != null && !pingUrl(finalOnlineUrl)) {
                // Fall back to the original URL and then to the thumbnail
                try {
                    bitmap = url.urlRequest().apply { limitSize() }.awaitBitmap()
                    if (bitmap == null)
                        bitmap = thumbUrl.urlRequest().awaitBitmap()
                }
                catch (e: Throwable) {
                    // CancellationException is rethrown so coroutine cancellation still
                    // propagates; any other failure is logged and leaves bitmap null.
                    if (e is CancellationException)
                        throw e
                    logThrowable(5, e)
                }
            }

            // The type records where the bitmap came from; an online media is switched to local
            // below once its download is written to the cache.
            val media = Media(
                when {
                    localOrOnlineFile != null -> Media.typeLocalUrl
                    else -> Media.typeOnlineUrl
                }
            )
            // License fields and the background-removal flag travel on the media so
            // stickerToElement can copy them back to an element.
            media.copyLicenseDataFrom(element)
            media.backgroundRemoved = this@with.backgroundRemoved

            when {
                localOrOnlineFile != null -> {
                    media.url = localOrOnlineFile.path
                    media.fileUrl = localOrOnlineFile.path
                }
                else -> {
                    media.url = this@with.url
                    media.thumbUrl = this@with.thumbUrl

                    // Writing the downloaded bitmap to the cache file means the next conversion of
                    // the same URL finds it through the existing-cache-file branch and loads
                    // locally.
                    if (bitmap != null && thumbnailFile != null)
                        try {
                            // JPEG is chosen only when the cache file's extension maps to
                            // "image/jpeg", PNG otherwise; the quality of 90 affects JPEG only,
                            // since PNG is lossless.
                            val mimeType = thumbnailFile!!.extension.mimeType()
                            val compressFormat = when (mimeType) {
                                "image/jpeg" -> Bitmap.CompressFormat.JPEG
                                else -> Bitmap.CompressFormat.PNG
                            }

                            FileOutputStream(thumbnailFile).use { bitmap.compress(compressFormat, 90, it) }

                            // After a successful write the media points at the local file and
                            // drops thumbUrl; if writing fails it stays an online media with the
                            // remote urls.
                            media.type = Media.typeLocalUrl
                            media.url = thumbnailFile!!.path
                            media.fileUrl = thumbnailFile.path
                            media.thumbUrl = null
                        }
                        catch (e: Throwable) {
                            if (e is CancellationException)
                                throw e
                            logThrowable(5, e)
                        }
                }
            }

            // Size comes from the decoded bitmap; with no bitmap but a known element size, a
            // transparent bitmap of that size (each side at least 1) is used; with neither, the
            // drawable wraps a null bitmap.
            if (bitmap != null)
                media.size = Size(bitmap.width, bitmap.height)
            else if (size != null) {
                bitmap = Bitmap.createBitmap(size!!.widthValue.roundToInt().coerceAtLeast(1), size!!.heightValue.roundToInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                media.size = size!!
            }

            val drawable = BitmapDrawable(caller.resources, bitmap)
            // Only elementSticker maps to ELEMENT and everything else here to IMAGE, the inverse
            // of imageTypeOf in stickerToElement.
            val stickerType = if (type == ElementType.elementSticker) DrawableSticker.Type.ELEMENT else DrawableSticker.Type.IMAGE
            val drawableSticker = DrawableSticker(drawable, media, stickerType)
            callConvertToStickerComplete(caller, staticTarget, caller, this@with, callback, drawableSticker)
        }
    }

    private suspend fun convertTextSticker(
        caller: Context,
        element: EditorElement,
        staticTarget: StickerTarget?,
        callback: suspend (Context, Sticker?) -> Unit
    ) {
        // The element's font is loaded first; the sticker is made and handed on once it has it.
        StickerFontLoader(caller, element, staticTarget, callback).load()
    }

    /**
     * Hands the converted sticker to [callback].
     */
    internal suspend fun callConvertToStickerComplete(
        caller: Context,
        staticTarget: StickerTarget?,
        context: Context,
        element: EditorElement,
        callback: suspend (Context, Sticker?) -> Unit,
        drawableSticker: Sticker?
    ) {
        callback(context, drawableSticker)
    }


    /**
     * Width and height multiply the fractional positions stored in elements and scale multiplies
     * each element's own scale; stickerToElement divides by the same values.
     */
    interface StickerTarget {
        val width: Int
        val height: Int
        val scale: Float
    }

    /**
     * A StickerTarget with fixed values, for callers that are not StickerTargets themselves; scale
     * defaults to 1.
     */
    class FixedStickerTarget(override val width: Int, override val height: Int, override val scale: Float = 1f) : StickerTarget

    suspend fun <T: Context> convertToSticker(
        caller: T,
        element: EditorElement,
        staticTarget: StickerTarget?,
        callback: suspend (caller: T, sticker: Sticker?) -> Unit
    ) {
        // Applies the element's properties to the sticker and hands the result to the callback on the main thread
        suspend fun T.complete(sticker: Sticker?) {
            if (sticker != null) {
                withDispatcher(defaultDispatcher) {
                    // The target is staticTarget, else caller when it implements StickerTarget;
                    // with neither, no properties are set and the sticker is passed to callback as
                    // the converter made it.
                    val target = staticTarget ?: caller as? StickerTarget ?: return@withDispatcher

                    sticker.id = element.id
                    // Opacity goes from the element's 0..1 range to 0..255, e.g. 0.5 × 255 = 127.5
                    // rounds to 128.
                    sticker.opacity = (element.opacity * 255).roundToInt()
                    sticker.locked = element.locked
                    sticker.flippedHorizontally = element.flippedHorizontally
                    sticker.flippedVertically = element.flippedVertically
                    sticker.startTime = element.startTime
                    sticker.endTime = element.endTime
                    sticker.fadeTime = element.fadeTime

                    // setScale replaces whatever matrix the sticker had; rotation and translation
                    // are post-applied below, so they act after the scale.
                    sticker.matrix.setScale(target.scale * element.scale, target.scale * element.scale)

                    if (element.type == ElementType.textSticker) {
                        (sticker as TextSticker).applyText()
                    } else {
                        sticker as DrawableSticker
                        // The float crop edges are truncated into an integer Rect, e.g. 10.7
                        // becomes 10; a null cropArea sets cropRect to null.
                        sticker.cropRect = element.cropArea?.run { Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt()) }
                        sticker.applyCrop(null, null)
                    }

                    // flip is a bit mask of 1 for horizontal and 2 for vertical, so both give 3;
                    // stickerToElement builds the same mask.
                    val flip = (if (sticker.flippedHorizontally) 1 else 0) or
                            (if (sticker.flippedVertically) 2 else 0)

                    if (flip != 0)
                        sticker.applyFlip(flip)

                    sticker.matrix.postRotate(element.rotation)
                    // Position is a fraction of the target and must be non-null, e.g. x = 0.25 on
                    // an 800-wide target translates by 200.
                    sticker.matrix.postTranslate(element.position!!.x * target.width, element.position!!.y * target.height)
                }
            }

            withContext(mainDispatcher) {
                callback(this@complete, sticker)
            }
        }

        // For text, the font loader's callback runs complete itself and the block returns Unit;
        // for other types the converter calls back before returning, so converted is already set
        // when it is read.
        withDispatcher(backgroundDispatcher) {
            val sticker: Sticker = if (element.type == ElementType.textSticker) {
                // Text loads its font through the element converter above (StickerFontLoader) and
                // completes once the typeface is applied.
                element.convertToSticker(caller, staticTarget) { _, textSticker -> caller.complete(textSticker) }
                return@withDispatcher Unit
            } else {
                // Images, elements and SVGs load through the element converter above.
                var converted: Sticker? = null
                element.convertToSticker(caller, staticTarget) { _, drawableSticker -> converted = drawableSticker }
                // A null conversion makes the block yield null, and the run block below turns that
                // into complete(null), which still calls back on the main dispatcher.
                converted ?: return@withDispatcher null
            }

            caller.complete(sticker)
        }.run {
            if (this == null)
                caller.complete(null)
        }
    }

    /**
     * For callers that are their own StickerTarget: staticTarget is null, so complete takes width,
     * height and scale from caller.
     */
    suspend fun <T> convertToSticker(caller: T, element: EditorElement, callback: suspend (caller: T, sticker: Sticker?) -> Unit) where T : Context, T : StickerTarget =
        convertToSticker(caller, element, null, callback)

    suspend fun <T: Context> convertToStickerForTarget(caller: T, element: EditorElement, staticTarget: StickerTarget, callback: suspend (caller: T, sticker: Sticker?) -> Unit) =
        convertToSticker(caller, element, staticTarget, callback)

    suspend fun <T: Context> createBitmapFile(caller: T, element: EditorElement, staticTarget: StickerTarget, callback: suspend (caller: T, file: File?) -> Unit) {
        // An element with opacity 0 or below is not converted at all; the callback gets a null
        // file on the main dispatcher.
        if (element.opacity <= 0f)
            withContext(mainDispatcher) { callback(caller, null) }
        else convertToStickerForTarget(caller, element, staticTarget) { _, sticker ->
            callback(caller, sticker?.let { element.createStickerCacheFile(it, staticTarget) })
        }
    }

    /**
     * No cache is passed, so a new EditorElement is always built; with deepClone a text element's
     * textSettings is replaced by textSettings.clone() rather than shared with the sticker.
     */
    fun stickerToNewElement(sticker: Sticker, target: StickerTarget, deepClone: Boolean = false) =
        stickerToElement(sticker, target, null).apply {
            if (deepClone && type == ElementType.textSticker)
                textSettings = textSettings?.clone()
        }

    /**
     * The default cache is a fresh empty list, so the element is always new and is added only to
     * that list.
     */
    fun stickerToElementCached(sticker: Sticker, target: StickerTarget, selectableElementsCache: MutableList<EditorElement> = arrayListOf()) =
        stickerToElement(sticker, target, selectableElementsCache)

    @Suppress("MemberVisibilityCanBePrivate")
    fun stickerToElement(sticker: Sticker, target: StickerTarget, selectableElementsCache: MutableList<EditorElement>?): EditorElement {
        // A cached element with the sticker's id is updated in place instead of building a new
        // one; if ids repeat, the first match wins.
        val existingElement = selectableElementsCache?.firstOrNull { it.id == sticker.id }
        var element = if (sticker is TextSticker) {
            (existingElement ?: EditorElement(id = sticker.id, type = ElementType.textSticker)).apply {
                text = sticker.text
                fillColor = sticker.fillColor
                textSettings = sticker.textSettings
                size = Size(sticker.width, sticker.height)
            }
        } else if (sticker is DrawableSticker) {
            fun imageTypeOf(type: DrawableSticker.Type) = when (type) {
                DrawableSticker.Type.IMAGE -> ElementType.imageSticker
                DrawableSticker.Type.ELEMENT -> ElementType.elementSticker
                DrawableSticker.Type.SVG -> ElementType.svgSticker
            }
            (existingElement ?: EditorElement(id = sticker.id, type = imageTypeOf(sticker.type))).apply {
                // type is reassigned even on a cached element, so it always follows the sticker's
                // current DrawableSticker.Type.
                type = imageTypeOf(sticker.type)
                mediaId = ""
                backgroundRemoved = sticker.tag.backgroundRemoved
                copyLicenseDataFrom(sticker.tag)
                // fileUrl is preferred, so an SVG or a cached download keeps its local path as the
                // element's url.
                url = sticker.tag.fileUrl ?: sticker.tag.url
                thumbUrl = sticker.tag.thumbUrl
                // An existing cropArea object is reused and overwritten; when the sticker has no
                // cropRect the element's cropArea is left as it was.
                sticker.cropRect?.let {
                    if (cropArea == null)
                        cropArea = RectF()

                    cropArea!!.set(it)
                }
                size = Size(sticker.tag.size.width, sticker.tag.size.height)

                fillColor = sticker.fillColor
                strokeColor = sticker.strokeColor
                strokeWidth = sticker.strokeWidth

                // Each vector shape becomes a shape element with its numeric id as a string; fill
                // colour and opacity are copied only when it has a fill opacity, stroke only when
                // it has a stroke opacity, and the stroke colour is the sticker's, not the
                // shape's.
                val v = sticker.vectorShapes
                if (v != null) {
                    vectorShapes = mutableListOf()
                    for (vectorShape in v) {
                        val shape = EditorElement(vectorShape.id.toString(), ElementType.shape)
                        if (vectorShape.opacity != null) {
                            shape.fillColor = vectorShape.fillColor
                            shape.opacity = vectorShape.opacity ?: shape.opacity
                        }
                        if (vectorShape.strokeOpacity != null) {
                            shape.strokeColor = sticker.strokeColor
                            shape.strokeOpacity = vectorShape.strokeOpacity ?: shape.strokeOpacity
                        }
                        vectorShapes!! += shape
                    }
                } else vectorShapes = null

                // Retain other meta data
                mediaId = sticker.tag.mediaId
                description = sticker.tag.description
                provider = sticker.tag.provider
                purchaseJson = sticker.tag.purchaseJson
                versions = sticker.tag.versions
                priceCode = sticker.tag.priceCode
            }
        } else EditorElement(sticker.id, "error")

        // These common fields are set for every sticker, including the element of type "error"
        // built for unknown sticker classes.
        element.locked = sticker.locked
        element.flippedHorizontally = sticker.flippedHorizontally
        element.flippedVertically = sticker.flippedVertically
        // The rotation allows for the flip itself, so it is read with the flip in place
        element.rotation = sticker.rotation
        // Scale and position are read with the flip undone
        val flip = (if (sticker.flippedHorizontally) 1 else 0) or
                (if (sticker.flippedVertically) 2 else 0)
        if (flip != 0) {
            sticker.applyFlip(flip)
        }
        // Dividing by target.scale undoes the multiply in convertToSticker, e.g. a sticker scale
        // of 3 on a target of scale 1.5 gives an element scale of 2.
        element.scale = sticker.getScale() / target.scale
        element.position = sticker.position()
        // Restore the flip
        if (flip != 0)
            sticker.applyFlip(flip)

        // Store the position relative to the target size
        element.position!!.run {
            // e.g. x = 200 on an 800-wide target is stored as 0.25; a zero width or height gives a
            // float Infinity or NaN.
            x /= target.width.toFloat()
            y /= target.height.toFloat()
        }
        element.startTime = sticker.startTime
        element.endTime = sticker.endTime
        element.fadeTime = sticker.fadeTime

        // Converts 0..255 back to 0..1, e.g. 128 gives about 0.502, so a round trip from 0.5 does
        // not return exactly 0.5.
        element.opacity = sticker.opacityValue / 255f

        // Only cached conversions refresh applicable actions, passing target as a Context when it
        // is one and null otherwise; new elements go to the front of the cache and cached ones
        // keep their place.
        if (selectableElementsCache != null) {
            element.updateApplicableActions(target as? Context)
            if (existingElement == null)
                selectableElementsCache.add(0, element)
        }
        return element
    }

    /**
     * Each object in the stored array becomes an EditorElement; malformed stored JSON makes the
     * JSONArray constructor throw.
     */
    fun elementsFromJson(id: String, context: Context?): List<EditorElement> {
        val stickerElements = getSavedElementsJson(id)?.let { json ->
            ArrayList<EditorElement>().also { list ->
                JSONArray(json).mapObjectsTo(list) {
                    EditorElement(it, null, null, context)
                }
            }
        } ?: ArrayList()
        return stickerElements
    }

    /**
     * The key is "prefsKeyStickerElementsForId_" followed by id; when nothing is stored the
     * default "[]" is read.
     */
    fun getSavedElementsJson(id: String): String? = nonEmptyOrNull(userPrefs.getString("prefsKeyStickerElementsForId_$id", "[]"))

    /**
     * Returns whether the stored value changed by comparing JSON strings, so reordering the same
     * elements counts as a change; null elements delete the key.
     */
    fun saveElements(id: String, elements: List<EditorElement>?): Boolean {
        val originalJson = getSavedElementsJson(id)

        if (elements != null) {
            val elementsJson = JSONArray().apply {
                elements.forEach {
                    put(it.toJson2())
                }
            }.toString()
            saveElementsJson(id, elementsJson)

            return originalJson != elementsJson
        }

        saveElementsJson(id, null)
        // After a delete the result is true whenever a value was read beforehand.
        return originalJson != null
    }

    fun saveElementsJson(id: String, elementsJson: String?) {
        if (elementsJson != null) {
            userPrefs.putString("prefsKeyStickerElementsForId_$id", elementsJson)
        } else
            userPrefs.remove("prefsKeyStickerElementsForId_$id")
    }

    /** The saved form of a sticker element, as [saveElements] writes it. */
    fun toJson(element: EditorElement): JSONObject = element.toJson2()

    /**
     * org.json's put with a null value removes the key, so fields such as a null url, thumbUrl or
     * text colour are simply absent from the output.
     */
    private fun EditorElement.toJson2(): JSONObject {
        var json = jsonObject()
            .put("type", type.name)
            .put("id", id)
            .put("opacity", opacity)
            .put("locked", locked)
            .put("rotation", rotation.toDouble())
            .put("scale", scale)
            .put("flipped", JSONObject()
                .put("horizontal", flippedHorizontally)
                .put("vertical", flippedVertically)
            )
            .put("background_removed", backgroundRemoved)
            .put("fade_time", fadeTime)
            .apply {
                // start_time and end_time are written only when set, while fade_time is always
                // written.
                startTime?.let {
                    put("start_time", it)
                }
                endTime?.let {
                    put("end_time", it)
                }

                position?.let {
                    put("position", JSONObject()
                        .put("x", it.x.toDouble())
                        .put("y", it.y.toDouble())
                    )
                }

                size?.let {
                    put("size", JSONObject()
                        .put("width", it.width.toDouble())
                        .put("height", it.height.toDouble())
                    )
                }
            }

        // Any type other than the three drawable sticker types and textSticker throws
        // IllegalArgumentException, so saveElements fails on a list holding such an element.
        when (type) {
            ElementType.imageSticker, ElementType.elementSticker, ElementType.svgSticker -> json = json
                .put("thumb_src", thumbUrl)
                .put("url", url)
                .apply {
                    cropArea?.let {
                        // The crop is nested under key "0" as its top-left and size, e.g. left 10,
                        // top 20, right 110, bottom 70 gives x 10, y 20, width 100, height 50.
                        put(
                            "crop_area", JSONObject()
                                .put("0", JSONObject()
                                    .put(
                                        "position", JSONObject()
                                            .put("x", it.left.toDouble())
                                            .put("y", it.top.toDouble())
                                    )
                                    .put(
                                        "size", JSONObject()
                                            .put("width", it.width().toDouble())
                                            .put("height", it.height().toDouble())
                                    )
                                )
                        )
                    }
                    fillColor?.let { put("fill", JSONObject().put("color", it)) }
                    // A stroke object is written when either colour or width is set, and holds
                    // only the fields that are set.
                    if (strokeColor != null || strokeWidth != null) {
                        val strokeJson = JSONObject()
                        strokeColor?.let { strokeJson.put("color", it) }
                        strokeWidth?.let { strokeJson.put("width", it.toDouble()) }
                        put("stroke", strokeJson)
                    }
                    // Shapes are stored as an object keyed by list index ("0", "1", ...) rather
                    // than an array; each writes fill or stroke, with its opacity, only when that
                    // colour is set.
                    if (vectorShapes?.isNotEmpty() == true) {
                        val shapesJson = JSONObject()
                        for ((i, shape) in vectorShapes!!.withIndex()) {
                            val shapeJson = JSONObject()
                            shapeJson.put("id", shape.id)
                            if (shape.fillColor != null)
                                shapeJson.put("fill", JSONObject().put("color", shape.fillColor).put("opacity", shape.opacity))
                            if (shape.strokeColor != null)
                                shapeJson.put("stroke", JSONObject().put("color", shape.strokeColor).put("opacity", shape.strokeOpacity))
                            shapesJson.put(i.toString(), shapeJson)
                        }
                        put("shapes", shapesJson)
                    }
                    mediaId?.let { put("media_id", it) }
                    description?.let { put("description", it) }
                    provider?.let { put("provider", it) }
                    purchaseJson?.let { put("purchase_json", it) }
                    versions?.let {
                        // versions is serialised by Gson as a list of Licenseable.Version and
                        // re-parsed into a JSONArray, so it nests as JSON rather than as a string.
                        put("versions", JSONArray(gson.toJson(it, object : TypeToken<List<Licenseable.Version>>() {}.type)))
                    }

                    priceCode?.let { put("price_code", it) }
                }
            // Text stickers must have textSettings; alignment center is written as "middle", right
            // as "end" and any other as "start".
            ElementType.textSticker -> json = json
                .put("color", fillColor)
                .put("anchor", when (textSettings!!.alignment) {
                    TextSettings.Alignment.center -> "middle"
                    TextSettings.Alignment.right -> "end"
                    else -> "start"
                })
                .put("content", text)
                .put("decoration", if (textSettings!!.underline) "underline" else "null")
                .put("bullet_points", textSettings!!.bulletPoints)
                .put("font", JSONObject()
                    .put("size", textSettings!!.size)
                    .put("family", textSettings!!.font.fontFamily.familyName)
                    .put("style", if (textSettings!!.font.isItalic) "italic" else "null")
                    .put("weight", if (textSettings!!.font.isBold) "bold" else "null")
                    .put("stretch", textSettings!!.font.width)
                )
                .put("spacing", JSONObject()
                    .put("letter", textSettings!!.letterSpacing)
                    .put("word", textSettings!!.wordSpacing)
                    .put("line", textSettings!!.lineSpacing)
                )
            else -> throw IllegalArgumentException("Only sticker elements allowed")
        }

        return json
    }
}
