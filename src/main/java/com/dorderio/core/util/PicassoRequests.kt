package com.dorderio.core.util

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Transformation
import java.io.File
import kotlin.math.max

/*
 * Picasso requests under the names the screens use: creating them for an address, file or resource, and sizing them,
 * giving them placeholders and cache keys. They build on the loaders of Picasso.kt.
 */

// region Creating requests

fun picassoRequest(url: String?): RequestCreator = loadPath(url)

/** A request for the drawable resource [resourceId]. */
fun picassoRequest(@DrawableRes resourceId: Int): RequestCreator = picasso.load(resourceId)

fun picassoRequestOf(url: String?): RequestCreator = loadPath(url)

fun requestCreator(url: String?): RequestCreator = loadPath(url)

fun requestFor(url: String?): RequestCreator = loadPath(url)

fun requestFromUrl(url: String?): RequestCreator = loadPath(url)

fun picassoUrl(url: String?): RequestCreator = loadPath(url)

fun picassoLoad(url: String?): RequestCreator = loadPath(url)

fun requestOf(url: String?, priority: Picasso.Priority = Picasso.Priority.HIGH): RequestCreator = loadPath(url, priority)

fun String?.urlRequest(): RequestCreator = loadPath(this)

fun requestFromFile(file: File?): RequestCreator = loadFile(file)

fun picassoFile(file: File?): RequestCreator = loadFile(file)

fun Uri?.toPicasso(): RequestCreator = loadUri(this)

fun request(@DrawableRes resourceId: Int): RequestCreator = loadResource(resourceId)

fun request(uri: Uri?, priority: Picasso.Priority = Picasso.Priority.HIGH): RequestCreator = loadUri(uri, priority)

fun request(file: File?): RequestCreator = loadFile(file)

/** A request for the frame of the video at [path] shown at [time] milliseconds. */
fun videoThumbnailRequest(path: String, time: Long = 0): RequestCreator = loadVideo(path, time)

// endregion

// region Placeholders and cache

/** Shows [drawable] while loading; without [fade] the image appears without fading in. */
fun RequestCreator.setPlaceholder(drawable: Drawable?, fade: Boolean = true): RequestCreator =
    withPlaceholder(drawable).let { if (fade) it else it.noFade() }

fun RequestCreator.setPlaceholder(@DrawableRes resId: Int): RequestCreator = placeholder(resId)

fun RequestCreator.placeholder(drawable: Drawable?, fade: Boolean): RequestCreator = setPlaceholder(drawable, fade)

fun RequestCreator.placeholderOf(drawable: Drawable?, fade: Boolean = true): RequestCreator = setPlaceholder(drawable, fade)

fun RequestCreator.placeholderDrawable(drawable: Drawable?, fade: Boolean = true): RequestCreator =
    setPlaceholder(drawable, fade)

fun RequestCreator.withPlaceholderFit(drawable: Drawable?, fade: Boolean = true): RequestCreator =
    setPlaceholder(drawable, fade)

fun placeholderFrom(creator: RequestCreator, drawable: Drawable?, fade: Boolean = true): RequestCreator =
    creator.setPlaceholder(drawable, fade)

fun RequestCreator.placeholderImage(drawable: Drawable?): RequestCreator = withPlaceholder(drawable)

fun RequestCreator.withBackground(drawable: Drawable?): RequestCreator = withPlaceholder(drawable)

fun RequestCreator.placeholderRes(@DrawableRes resId: Int): RequestCreator = placeholder(resId)

fun RequestCreator.placeholderResource(@DrawableRes resId: Int): RequestCreator = placeholder(resId)

/** Caches the image under [key], such as an address without its changing query. */
fun RequestCreator.withStableKey(key: String?): RequestCreator = if (key != null) stableKey(key) else this

fun RequestCreator.withCacheKey(key: String?): RequestCreator = withStableKey(key)

fun RequestCreator.skipCache(): RequestCreator = noCache()

/** Applies a [Transformation]; a drawable instead becomes the placeholder. */
fun RequestCreator.transform(transformationOrPlaceholder: Any?): RequestCreator = when (transformationOrPlaceholder) {
    is Transformation -> transform(transformationOrPlaceholder)
    is Drawable -> placeholder(transformationOrPlaceholder)
    else -> this
}

// endregion

// region Sizes

/** Resizes to [width] x [height] pixels; sizes are rounded down to whole pixels. */
fun RequestCreator.resizeTo(width: Int, height: Int): RequestCreator = resize(width, height)

fun RequestCreator.resizeTo(width: Number, height: Number): RequestCreator = resize(width.toInt(), height.toInt())

fun RequestCreator.resize(width: Number, height: Number): RequestCreator = resize(width.toInt(), height.toInt())

/** Resizes to fit the screen. */
fun RequestCreator.resizeToDefault(): RequestCreator = apply { resizeToScreen() }

/** Resizes to fit one cell of [recycler], less the paddings; returns the size. */
fun RequestCreator.resizeFor(recycler: Recycler<*>, horizontalPadding: Int = 0, verticalPadding: Int = 0): Point =
    resizeForRecycler(recycler, horizontalPadding = horizontalPadding, verticalPadding = verticalPadding)

fun RequestCreator.resizeToFit(recycler: Recycler<*>, margins: Int = 0, verticalMargins: Int = 0): Point =
    resizeFor(recycler, margins, verticalMargins)

fun resizeToFit(
    creator: RequestCreator,
    recycler: Recycler<*>,
    recyclerView: RecyclerView,
    horizontalPadding: Int = 0,
    verticalPadding: Int = 0
): Point = creator.resizeForRecycler(recycler, recyclerView, horizontalPadding, verticalPadding)

/** Resizes to one cell of [recyclerView] less [margin] on each axis, and to at least [minimumSize] on each side. */
fun RequestCreator.resizeToCell(recycler: Recycler<*>, recyclerView: RecyclerView, minimumSize: Int, margin: Int): Point {
    val size = resizeForRecycler(recycler, recyclerView, margin, margin)
    if (size.x > 0 || size.y > 0)
        resize(max(size.x, minimumSize), max(size.y, minimumSize)).centerInside()
    return Point(max(size.x, minimumSize), max(size.y, minimumSize))
}

fun RequestCreator.scaleFor(recycler: Recycler<*>, margin: Int = 0): Point = resizeFor(recycler, margin, margin)

fun RequestCreator.placeholderThumbnail(recycler: Recycler<*>, spacing: Int = 0): Point = resizeFor(recycler, spacing, spacing)

/** Sizes the image to one cell of [recycler] and rounds its corners with [cornerRadius] pixels. */
fun RequestCreator.roundCorners(recycler: Recycler<*>, cornerRadius: Int): RequestCreator {
    resizeFor(recycler)
    return transform(RoundedCornersTransformation(cornerRadius.toFloat()))
}

/** Rounds the corners of the loaded image. */
private class RoundedCornersTransformation(private val radius: Float) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        Canvas(output).drawRoundRect(RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()), radius, radius, paint)
        if (output != source) source.recycle()
        return output
    }

    override fun key(): String = "rounded_corners_$radius"
}

// endregion
