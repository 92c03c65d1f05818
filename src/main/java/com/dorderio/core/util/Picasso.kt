/*
 * Wraps the Picasso image loader with helpers that build requests from resources, URIs, files,
 * plain paths and video frames, then shape them with placeholders, error images, sizing and cache
 * bypass before handing them to an ImageView or a background fetch. Video requests use a key made
 * of the video prefix, the path and a time, so loadVideo and invalidateVideo reach the same cache
 * entry only when given the same path and time. A path flagged with markInvalidated in the default
 * preferences makes the next noCacheIfInvalidated call skip the caches, and that flag is cleared
 * on that first check. setupPicasso has to run before anything reads picasso, since Picasso only
 * accepts a singleton while none exists yet.
 */
package com.dorderio.core.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.dorderio.core.base.AppHooks
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.remove2
import com.dorderio.core.base.putBoolean2
import com.dorderio.core.base.getDisplayMetrics2
import com.dorderio.core.base.getDrawableRes
import com.dorderio.core.base.dpToPixels
import com.dorderio.core.base.resources
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.dorderio.businesscards.R as R2
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import java.io.File
import kotlin.math.max
import androidx.annotation.MainThread as MainThread2

const val videoKeyPrefix = "video"

/**
 * The key must match the one loadVideo builds, e.g. path "a.mp4" and time 0 both give
 * "video:a.mp4:0".
 */
fun Picasso.invalidateVideo(path: String, time: Long = 0) = invalidate("$videoKeyPrefix:$path:$time")

const val mustInvalidatePrefix = "MUST_INVALIDATE_"

/**
 * The flag is stored under the prefix plus the path, and consumeInvalidation reads it and then
 * removes it.
 */
fun markInvalidated(path: String) {
    getDefault().putBoolean2(mustInvalidatePrefix + path, true)
}

fun loadVideo(path: String, time: Long = 0) = loadPath("$videoKeyPrefix:$path:$time", Picasso.Priority.HIGH)

fun loadResource(resourceId: Int, priority: Picasso.Priority = Picasso.Priority.HIGH): RequestCreator = picasso.load(resourceId).priority(priority)

fun loadUri(uri: Uri?, priority: Picasso.Priority = Picasso.Priority.HIGH): RequestCreator = picasso.load(uri).priority(priority)

/**
 * A null file goes through loadPath with a null path, so callers always get a RequestCreator back.
 */
fun loadFile(file: File?, priority: Picasso.Priority = Picasso.Priority.HIGH): RequestCreator = if (file != null) picasso.load(file).priority(priority) else loadPath("INVALID", priority)

/**
 * Picasso throws on an empty path string, so a null or empty path is replaced with "INVALID".
 */
fun loadPath(path: String?, priority: Picasso.Priority = Picasso.Priority.HIGH): RequestCreator = picasso.load(path?.takeIf { it.isNotEmpty() } ?: "INVALID").priority(priority)

fun RequestCreator.withPlaceholder(drawable: Drawable?): RequestCreator = if (drawable != null) placeholder(drawable) else this

/**
 * Shows [drawable] while loading; with [keepOnError] (the image is known to be missing or still
 * being made) it also stays when the load fails.
 */
fun RequestCreator.withPlaceholder(drawable: Drawable?, keepOnError: Boolean): RequestCreator =
    withPlaceholder(drawable).let { if (keepOnError && drawable != null) it.error(drawable) else it }

/**
 * Fractions are truncated toward zero, so 99.9 becomes 99.
 */
fun RequestCreator.withSize(targetWidth: Double, targetHeight: Double): RequestCreator = resize(targetWidth.toInt(), targetHeight.toInt())

fun RequestCreator.withSizeF(targetWidth: Float, targetHeight: Float): RequestCreator = resize(targetWidth.toInt(), targetHeight.toInt())

fun RequestCreator.resizeForRecycler(
    recycler: Recycler<*>,
    rv: RecyclerView = recycler.recyclerView,
    horizontalPadding: Int = 0,
    verticalPadding: Int = 0
): Point {
    // Any layout manager other than these two yields null, which is never equal to HORIZONTAL, so
    // it is sized as a vertical list.
    val horizontal = ((recycler.layoutManager as? LinearLayoutManager)?.orientation
        ?: (recycler.layoutManager as? StaggeredGridLayoutManager)?.orientation) == LinearLayoutManager.HORIZONTAL

    val totalWidth = rv.width - rv.paddingLeft - rv.paddingRight
    // The span count splits the cross axis. For a vertical list 1080 wide with 16 padding on each
    // side, 1048 / 2 spans gives 524 per cell.
    val adjustedTotalWidth = if (horizontal) totalWidth else totalWidth / recycler.spanCount
    val adjustedTotalHeight = if (horizontal) (rv.height - rv.paddingTop - rv.paddingBottom) / recycler.spanCount else rv.height - rv.paddingTop - rv.paddingBottom

    // Padding larger than the cell clamps to 0 instead of going negative.
    val width = max(0, adjustedTotalWidth - horizontalPadding)
    val height = max(0, adjustedTotalHeight - verticalPadding)

    // Picasso rejects a resize with no positive dimension, which happens before the list has been
    // laid out. The Point is still returned so callers see the computed size.
    if (width > 0 || height > 0)
        resize(width, height).centerInside()

    return Point(width, height)
}

fun RequestCreator.resizeToScreen(horizontalPadding: Int = 0, verticalPadding: Int = 0): Point {
    val dm = getDisplayMetrics2()

    val width = dm.widthPixels - horizontalPadding
    val height = dm.heightPixels - verticalPadding

    // The size is the full display minus the padding, and the image is scaled to fit inside it.
    resize(width, height).centerInside()

    return Point(width, height)
}

/** Returns true at most once after [markInvalidated], clearing the mark. */
fun consumeInvalidation(path: String) = if (getDefault().getBoolean("$mustInvalidatePrefix$path")) {
    getDefault().remove2("$mustInvalidatePrefix$path")
    true
} else {
    false
}

fun RequestCreator.noCacheIfInvalidated(path: String) = if (consumeInvalidation(path)) noCache() else this

/**
 * Skips both Picasso's memory cache and the HTTP cache for this request.
 */
fun RequestCreator.noCache(): RequestCreator = memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)

fun RequestCreator.withErrorResource(drawableId: Int): RequestCreator = placeholder(drawableId).error(drawableId)

/**
 * The error image is the placeholder bitmap with a broken-image icon drawn in its centre. Without
 * a bitmap, or with drawErrorIcon off, the same drawable is used for both placeholder and error.
 */
fun RequestCreator.withErrorDrawable(drawable: Drawable?, drawErrorIcon: Boolean = true): RequestCreator {
    return if (drawable == null)
        this
    else
        placeholder(drawable).error(if (drawErrorIcon && drawable is BitmapDrawable)
            tryNoLog(swallow = true) {
                // The bitmap is copied as mutable because a Canvas cannot draw onto an immutable
                // bitmap, and this also leaves the placeholder untouched.
                val b = drawable.bitmap.copy(drawable.bitmap.config, true)
                val canvas = Canvas(b)

                getDrawableRes(null, R2.drawable.ic_broken_image_gray_24dp).apply {
                    // The icon is 24dp square and centred. On a 200×200 canvas with a size of 48
                    // px, the bounds run from 76 to 124 on each axis.
                    val size = 24.dpToPixels.toInt()
                    setBounds(
                        (canvas.width - size) / 2,
                        (canvas.height - size) / 2,
                        (canvas.width + size) / 2,
                        (canvas.height + size) / 2
                    )
                    draw(canvas)
                }

                // If the block yields null, the plain drawable is used as the error image.
                BitmapDrawable(resources!!, b)
            } ?: drawable
        else
            drawable
        )
    }

fun <T> RequestCreator.fetch(caller: T, callback: T.(Bitmap?) -> Unit) {
    // get() is synchronous, so it runs on the background dispatcher and the callback runs on the
    // UI thread with the bitmap, or with null.
    caller!!.doAsync(backgroundDispatcher = asyncDispatcher(), asyncContext = caller as? CoroutineScope ?: caller.scopeOf()) {
        val bmp = getBitmap()
        onUi { callback(bmp) }
    }
}

/**
 * Picasso's get() throws when called on the main thread, so call this from a background context.
 */
suspend fun RequestCreator.getBitmap(): Bitmap? = tryNoLog(swallow = true) { get() }

fun Context.setupPicasso(httpClient: OkHttpClient) {
    Picasso.setSingletonInstance(
        Picasso.Builder(this)
            .addRequestHandler(AppHooks.componentFactory?.create() ?: VideoRequestHandler())
            .downloader(OkHttp3Downloader(httpClient))
            .build()
    )
}

val picasso: Picasso get() = Picasso.get()

@MainThread2
fun RequestCreator.intoWithProgress(target: ImageView, progress: View) = intoWithProgressImageCallback(target, progress)

@MainThread2
fun <T> RequestCreator.intoWithProgressAndCaller(target: ImageView, progress: View, caller: T?) = intoWithProgressCallback(target, progress, caller)

@MainThread2
fun <T> RequestCreator.intoWithProgressCallback(target: ImageView, progress: View, caller: T?, callback: (T?.(Boolean) -> Unit)? = null) = into(target, ProgressCallback(progress, caller, callback))

@MainThread2
fun RequestCreator.intoWithProgressImageCallback(target: ImageView, progress: View, callback: (ImageView?.(Boolean) -> Unit)? = null) = intoWithProgressCallback(target, progress, target.takeIf { callback != null }, callback)

fun RequestCreator.intoWithImageCallback(target: ImageView, callback: ImageView?.(Boolean) -> Unit) = intoWithCaller(target, target, callback)

fun <T> RequestCreator.intoWithCaller(target: ImageView, caller: T?, callback: T?.(Boolean) -> Unit) = into(target, WeakCallback(caller, callback))
