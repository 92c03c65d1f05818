package com.dorderio.core.util

import android.graphics.Bitmap
import android.graphics.Point
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Transformation
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * Picasso requests under the names the screens use, and loading them into views with a result
 * callback. Callbacks hold the caller weakly; a fragment caller only hears back while it still has
 * its view, and a caller that is gone hears nothing.
 */

/** Reports the outcome of a load to the caller and hides the progress view, if any. */
private class ImageLoadReport<T>(caller: T?, progress: View?, private val callback: (T.(Boolean) -> Unit)?) : Callback {
    private val callerRef = WeakReference(caller)
    private val progressRef = progress?.let { WeakReference(it) }

    init {
        progress?.visibility = View.VISIBLE
    }

    private fun finish(success: Boolean) {
        progressRef?.get()?.visibility = View.INVISIBLE
        val caller = callerRef.get() ?: return
        if (caller is Fragment && !caller.hasActiveView)
            return
        callback?.invoke(caller, success)
    }

    override fun onSuccess() = finish(true)

    override fun onError(e: Exception?) = finish(false)
}

// Requests

fun loadImage(path: String?, priority: Picasso.Priority = Picasso.Priority.HIGH): RequestCreator = loadPath(path, priority)

fun loadImage(file: File, priority: Picasso.Priority = Picasso.Priority.HIGH): RequestCreator = loadFile(file, priority)

fun loadImage(@DrawableRes resourceId: Int, priority: Picasso.Priority = Picasso.Priority.HIGH): RequestCreator =
    loadResource(resourceId, priority)

/** Shows the drawable resource in the view (vector drawables included). */
fun ImageView.loadImage(@DrawableRes resourceId: Int) = setImageResource(resourceId)

fun ImageView.loadDrawable(@DrawableRes resourceId: Int) = setImageResource(resourceId)

fun loadDrawable(@DrawableRes resourceId: Int): RequestCreator = loadResource(resourceId)

fun load(path: String?): RequestCreator = loadPath(path)

fun File.load(): RequestCreator = loadFile(this)

fun loadPicasso(path: String?): RequestCreator = loadPath(path)

fun loadBitmap(path: String?): RequestCreator = loadPath(path)

fun createRequest(path: String?): RequestCreator = loadPath(path)

fun fromUrl(path: String?): RequestCreator = loadPath(path)

fun fromFile(file: File?): RequestCreator = loadFile(file)

fun String?.loadUrl(): RequestCreator = loadPath(this)

fun File.fileRequest(): RequestCreator = loadFile(this)

// Cache

/** Drops the cached image of [path] and marks it for a fresh load, as an image being regenerated. */
fun invalidateImage(path: String?) {
    if (path.isNullOrEmpty())
        return
    picasso.invalidate(path)
    markInvalidated(path)
}

/** The image of [path] was invalidated and not loaded since, so it may still be generating. */
fun isPendingImage(path: String?): Boolean =
    !path.isNullOrEmpty() && getDefault().getBoolean("$mustInvalidatePrefix$path", false)

/** Caches the image under [key] instead of the request's own key. */
fun RequestCreator.cacheKey(key: String?): RequestCreator = if (key.isNullOrEmpty()) this else stableKey(key)

// Sizes and transformations

/** Decodes the image no larger than the screen, keeping its proportions. */
fun RequestCreator.limitSize(): RequestCreator = apply {
    resizeToScreen()
    onlyScaleDown()
}

/**
 * Sizes the image to one cell of the recycler, less [padding] and twice [margin] on each axis;
 * gives that size.
 */
fun RequestCreator.fitToRecycler(recycler: Recycler<*>, padding: Int = 0, margin: Int = 0): Point =
    resizeForRecycler(recycler, horizontalPadding = padding + 2 * margin, verticalPadding = padding + 2 * margin)

/** Sizes the image to a recycler cell, less [width] on each axis. */
fun RequestCreator.loadDefault(recycler: Recycler<*>, width: Int = 0): RequestCreator = apply {
    resizeForRecycler(recycler, horizontalPadding = width, verticalPadding = width)
}

/** A square cell of [size] pixels, or one recycler cell when [size] is 0. */
fun RequestCreator.fitCell(recycler: Recycler<*>, size: Int = 0): RequestCreator = apply {
    if (size > 0)
        resize(size, size).centerInside()
    else
        resizeForRecycler(recycler)
}

/**
 * Scales the image down to fit [maxWidth] by [maxHeight], keeping its proportions; 0 leaves that
 * side free. Gives the bounds used.
 */
fun RequestCreator.fitInto(maxWidth: Int, maxHeight: Int): Point {
    if (maxWidth > 0 || maxHeight > 0)
        resize(maxOf(0, maxWidth), maxOf(0, maxHeight)).onlyScaleDown()
    return Point(maxWidth, maxHeight)
}

fun RequestCreator.applyTransformation(transformation: Transformation?): RequestCreator =
    if (transformation != null) transform(transformation) else this

// Bitmaps

/** The bitmap, loaded off the main thread; null when it cannot be loaded. */
suspend fun RequestCreator.fetchBitmap(): Bitmap? = withContext(Dispatchers.IO) { getBitmap() }

suspend fun RequestCreator.awaitBitmap(): Bitmap? = fetchBitmap()

/** Loads the bitmap in the background and hands it (or null) to [callback] on the caller. */
fun <T> RequestCreator.fetchBitmap(caller: T, callback: T.(Bitmap?) -> Unit) = fetch(caller, callback)

fun <T> RequestCreator.loadInto(caller: T, callback: T.(Bitmap?) -> Unit) = fetch(caller, callback)

// Into views

fun RequestCreator.into(target: ImageView, progress: View) = into(target, ImageLoadReport<View>(null, progress, null))

fun RequestCreator.into(target: ImageView, callback: (Boolean) -> Unit) =
    into(target, ImageLoadReport<ImageView>(target, null) { callback(it) })

fun <T> RequestCreator.into(target: ImageView, caller: T, callback: T.(Boolean) -> Unit) =
    into(target, ImageLoadReport(caller, null, callback))

fun RequestCreator.intoView(target: ImageView, callback: (Boolean) -> Unit) = into(target, callback)

fun <T> RequestCreator.intoView(target: ImageView, caller: T, callback: T.(Boolean) -> Unit) = into(target, caller, callback)

fun <T> RequestCreator.intoWithCallback(target: ImageView, caller: T, callback: T.(Boolean) -> Unit) = into(target, caller, callback)

fun <T> RequestCreator.intoFor(target: ImageView, caller: T, callback: T.(Boolean) -> Unit) = into(target, caller, callback)

fun <T> RequestCreator.loadWithCallback(target: ImageView, caller: T, callback: T.(Boolean) -> Unit) = into(target, caller, callback)

fun <T> RequestCreator.loadInto(target: ImageView, caller: T, callback: T.(Boolean) -> Unit) = into(target, caller, callback)

/** Shows [progress] until the load ends. */
fun <T> RequestCreator.loadInto(target: ImageView, progress: View, caller: T, callback: (T.(Boolean) -> Unit)?) =
    into(target, ImageLoadReport(caller, progress, callback))
