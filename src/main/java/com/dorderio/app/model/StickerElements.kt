package com.dorderio.app.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.dorderio.app.utilities.cacheFileName
import com.dorderio.app.utilities.cropDrawable
import com.dorderio.app.utilities.mimeType
import com.dorderio.app.utilities.pictureOrNull
import com.dorderio.app.utilities.pingUrl
import com.dorderio.app.utilities.toLargeUrl
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.businesscards.R
import com.dorderio.core.base.cacheDir
import com.dorderio.core.base.getBooleanRes
import com.dorderio.core.util.awaitBitmap
import com.dorderio.core.util.fileRequest
import com.dorderio.core.util.limitSize
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.startsWithHttp
import com.dorderio.core.util.urlRequest
import com.pixplicity.sharp.Sharp
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

object StickerElements {
    /**
     * Converts this element into a sticker and hands it on with [callback].
     */
    suspend fun EditorElement.convertToSticker(
        caller: Context,
        staticTarget: StickerTarget?,
        callback: suspend (Context, DrawableSticker?) -> Unit
    ) {
        when (type) {
            ElementType.textSticker -> {
                // Text stickers are converted on the main dispatcher. All other types stay on the
                // caller's context.
                withContext(mainDispatcher()) {
                    convertTextSticker(caller, this@convertToSticker, staticTarget, callback)
                }
            }
            ElementType.svgSticker -> {
                val f = File(url!!)
                // If the SVG cannot be parsed, a blank bitmap of the element's size stands in for
                // it. Each side is at least 1 pixel.
                var drawable: Drawable? = Sharp.loadFile(f).pictureOrNull()?.cropDrawable()
                                            ?: BitmapDrawable(caller.resources, Bitmap.createBitmap(size!!.widthValue.roundToInt().coerceAtLeast(1), size!!.heightValue.roundToInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888))

                val media = Media(Media.typeAsset)
                media.fileUrl = url

                size?.let { media.size = it }

                val drawableSticker = DrawableSticker(drawable!!, media, DrawableSticker.Type.SVG)
                drawableSticker.fillColorValue = fillColor
                drawableSticker.strokeColorValue = strokeColor
                drawableSticker.strokeWidthValue = strokeWidth

                // Each vector shape becomes a tag keyed by its numeric id. A shape with no fill
                // color gets "#000000", and its opacity is then left null. The stroke opacity is
                // only kept when a stroke color is set.
                if (!vectorShapes.isNullOrEmpty()) {
                    drawableSticker.stickerTags = ArrayList()
                    vectorShapes!!.mapTo(drawableSticker.stickerTags!!) { tag ->
                        DrawableSticker.StickerTag(
                            tag.id.toInt(),
                            tag.fillColor ?: "#000000",
                            tag.fillColor?.let { tag.opacity },
                            tag.strokeColor?.let { tag.strokeOpacity }
                        )
                    }
                }

                callConvertToStickerComplete(caller, staticTarget, caller, this@convertToSticker, callback, drawableSticker)
            }
            else -> {
                // Types other than image, element and SVG stickers produce no sticker, and the
                // callback receives null.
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
        callback: suspend (Context, DrawableSticker?) -> Unit
    ) {
        with (element) {
            // Only http(s) URLs get a cache file, named from the URL. Its existence decides
            // whether the cached copy is used instead of a download.
            val thumbnailFile = url?.takeIf { it.startsWithHttp }?.let { File(cacheDir, it.cacheFileName()) }
            val localOrOnlineFile = when {
                // When the cache file exists, the element is treated as local and no network
                // request is made.
                thumbnailFile?.exists() == true -> thumbnailFile
                // A non-http URL is read from disk, either as a file: URI or as a plain path. A
                // null URL gives no file.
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
            // The large-URL variant is built with "/tab/" on tablets and "/mobile/" otherwise. It
            // is only requested when there is no local file.
            val finalOnlineUrl = if (localOrOnlineFile != null) null
                                 else url?.toLargeUrl(if (getBooleanRes(R.bool.is_tablet)) "/tab/" else "/mobile/")

            if (localOrOnlineFile != null)
                bitmap = localOrOnlineFile.fileRequest().awaitBitmap()
            else
                bitmap = finalOnlineUrl.urlRequest().apply { limitSize() }.awaitBitmap()

            // A missing bitmap alone does not trigger the fallback: it runs only when the large
            // URL was tried and the ping to it fails. A failure of the original URL leads on to
            // the thumbnail URL.
            if (bitmap == null && finalOnlineUrl != null && !pingUrl(finalOnlineUrl)) {
                // Fall back to the original URL and then to the thumbnail
                try {
                    bitmap = url.urlRequest().apply { limitSize() }.awaitBitmap()
                    if (bitmap == null)
                        bitmap = thumbUrl.urlRequest().awaitBitmap()
                }
                catch (e: Throwable) {
                    // Cancellation is rethrown so that the coroutine still stops. Any other
                    // failure is only logged and leaves bitmap null.
                    if (e is CancellationException)
                        throw e
                    logThrowable(5, e)
                }
            }

            val media = Media(
                when {
                    localOrOnlineFile != null -> Media.typeLocalUrl
                    else -> Media.typeOnlineUrl
                }
            )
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

                    // A downloaded bitmap is written to the cache file, so later conversions of
                    // the same URL take the local branch.
                    if (bitmap != null && thumbnailFile != null)
                        try {
                            val mimeType = thumbnailFile!!.extension.mimeType()
                            // The format follows the cache file's extension. Anything that is not
                            // JPEG is stored as PNG.
                            val compressFormat = when (mimeType) {
                                "image/jpeg" -> Bitmap.CompressFormat.JPEG
                                else -> Bitmap.CompressFormat.PNG
                            }

                            bitmap.compress(compressFormat, 90, FileOutputStream(thumbnailFile))

                            // After a successful write the media points at the cached file, and
                            // the online thumbnail is cleared.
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

            // The bitmap's real pixel size takes precedence over the element's size.
            if (bitmap != null)
                media.size = Size(bitmap.width, bitmap.height)
            else if (size != null) {
                // With no bitmap, a blank placeholder of the element's size is used. Each side is
                // rounded and raised to at least 1, because a bitmap needs positive dimensions;
                // for example, 0.4 x 12.6 becomes 1 x 13.
                bitmap = Bitmap.createBitmap(size!!.widthValue.roundToInt().coerceAtLeast(1), size!!.heightValue.roundToInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                media.size = size!!
            }

            // If both bitmap and size are null, the drawable is built around a null bitmap.
            val drawable = BitmapDrawable(caller.resources, bitmap)
            val stickerType = if (type == ElementType.elementSticker) DrawableSticker.Type.ELEMENT else DrawableSticker.Type.IMAGE
            val drawableSticker = DrawableSticker(drawable, media, stickerType)
            callConvertToStickerComplete(caller, staticTarget, caller, this@with, callback, drawableSticker)
        }
    }

    private suspend fun convertTextSticker(
        caller: Context,
        element: EditorElement,
        staticTarget: StickerTarget?,
        callback: suspend (Context, DrawableSticker?) -> Unit
    ) {
        createBitmapFile(caller, callback)
    }

    /**
     * Reports to [callback] that no sticker was produced.
     */
    private suspend fun createBitmapFile(
        caller: Context,
        callback: suspend (Context, DrawableSticker?) -> Unit
    ) = coroutineScope {
        // The callback receives null, so text elements never produce a sticker here.
        callback(caller, null)
    }

    /**
     * Hands the converted sticker to [callback].
     */
    private suspend fun callConvertToStickerComplete(
        caller: Context,
        staticTarget: StickerTarget?,
        context: Context,
        element: EditorElement,
        callback: suspend (Context, DrawableSticker?) -> Unit,
        drawableSticker: DrawableSticker?
    ) {
        callback(context, drawableSticker)
    }
}
