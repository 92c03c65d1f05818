package com.dorderio.app.utilities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Transformation
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Sizes of images and design previews fitted into the space a screen, list cell or box offers,
 * keeping their aspect ratio. A size with no width or height cannot be fitted and comes back as
 * 0 x 0, which callers treat as "not known".
 */

private fun Size.isKnown() = width > 0f && height > 0f

/** [size] scaled to fit inside [container], then by [scale]; a small size is enlarged to fill it. */
fun fitSize(size: Size, container: Size, scale: Float = 1f): Size {
    if (!size.isKnown() || !container.isKnown()) return Size(0f, 0f)
    val factor = min(container.width / size.width, container.height / size.height) * scale
    return Size(size.width * factor, size.height * factor)
}

fun Size.fitSize(container: Size): Size = fitSize(this, container)

/** [size] fitted into a square of [maxSize] pixels. */
fun fitSize(size: Size, maxSize: Int): Size = fitSize(size, Size(maxSize, maxSize))

/** [size] fitted to the width of one cell of the list, less [margin] on either side. */
fun Recycler<*>.fitSize(size: Size, margin: Int = 0): Size {
    val cellWidth = recyclerView.width / max(1, spanCount) - 2 * margin
    if (!size.isKnown() || cellWidth <= 0) return Size(0f, 0f)
    return Size(cellWidth.toFloat(), cellWidth * size.height / size.width)
}

/** [size] fitted into the fragment's view, or the screen before layout, less the margins. */
fun Fragment.fitSize(size: Size, horizontalMargins: Int = 0, verticalMargins: Int = 0): Size {
    val metrics = resources.displayMetrics
    val width = (view?.width?.takeIf { it > 0 } ?: metrics.widthPixels) - horizontalMargins
    val height = (view?.height?.takeIf { it > 0 } ?: metrics.heightPixels) - verticalMargins
    return fitSize(size, Size(width, height))
}

/** A Picasso transformation scaling the decoded image to [size], e.g. after a failed ping fell back to the full image. */
fun fitSize(context: Context, size: Size): Transformation = FitTransformation(size)

private class FitTransformation(private val size: Size) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val fitted = fitSize(Size(source.width, source.height), size)
        if (!fitted.isKnown()) return source
        val width = max(1, fitted.width.roundToInt())
        val height = max(1, fitted.height.roundToInt())
        if (width == source.width && height == source.height) return source
        return Bitmap.createScaledBitmap(source, width, height, true).also { if (it !== source) source.recycle() }
    }

    override fun key(): String = "fit_${size.width}x${size.height}"
}

/** [size] shrunk to fit [bounds]; a size that fits already stays as it is. */
fun fitToBounds(size: Size, bounds: Size): Size =
    if (size.isKnown() && (size.width > bounds.width || size.height > bounds.height)) fitSize(size, bounds) else size

fun fitDimensions(width: Number, height: Number, maxWidth: Number, maxHeight: Number): Size =
    fitSize(Size(width.toFloat(), height.toFloat()), Size(maxWidth.toFloat(), maxHeight.toFloat()))

/** [size] fitted into [canvasSize] and scaled to [ratio] of it, e.g. a text box at 65 % of a design. */
fun aspectFitSize(size: Size, canvasSize: Size, ratio: Float): Size = fitSize(size, canvasSize, ratio)

/** [size] fitted to a grid cell of the list; [padding] and [margin] are taken off the cell on either side. */
fun Recycler<*>.fitToGrid(size: Size?, padding: Number = 0, margin: Number = 0): Size =
    fitSize(size ?: Size(0f, 0f), margin = (padding.toFloat() + margin.toFloat()).roundToInt())

/**
 * Size of a template cell in [view]'s list: the cell's width with [size]'s aspect ratio, plus
 * [padding] above and below; [bottomOffset] is the room the view's own layout takes off the height.
 */
fun Recycler<*>.fitCellSize(size: Size, view: View, padding: Int = 0, bottomOffset: Int = 0): Size {
    val width = (view.width.takeIf { it > 0 } ?: (recyclerView.width / max(1, spanCount))) - 2 * padding
    if (!size.isKnown() || width <= 0) return Size(0f, 0f)
    return Size(width.toFloat(), width * size.height / size.width + 2 * padding - min(0, bottomOffset))
}

/** Export preview of a page of [size]: zoomed to the screen width, less [page] margins and the caption of [thumbnailSize]. */
fun Context.fitPageSize(size: Size, zoom: Float, page: Int, thumbnailSize: Int): Size {
    val metrics = resources.displayMetrics
    val box = Size((metrics.widthPixels - 2 * page) * zoom, (metrics.heightPixels - thumbnailSize - 2 * page) * zoom)
    return fitSize(size, box)
}

/** Path of the size folder for a thumbnail: "medium/" for wide designs that need the sharper image, else "small/". */
fun buildSizeParams(width: Double?, height: Double?, minAspectRatioForMediumSize: Double?): String {
    if (width == null || height == null || width <= 0.0 || height <= 0.0) return ""
    val wide = minAspectRatioForMediumSize != null && width / height >= minAspectRatioForMediumSize
    return if (wide) "medium/" else "small/"
}

// Picasso requests -------------------------------------------------------------------------------

private fun RequestCreator.fittedTo(size: Size): RequestCreator =
    if (size.isKnown()) resize(max(1, size.width.roundToInt()), max(1, size.height.roundToInt())).centerInside() else this

/** Loads [page]'s preview into a cell of [width] x [height]; [noCache] skips the caches for regenerated previews. */
fun RequestCreator.fitPage(
    page: ProjectPage,
    recycler: Recycler<*>,
    width: Number,
    height: Number,
    mode: Any? = null,
    noCache: Boolean = false
): RequestCreator {
    if (noCache)
        memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).networkPolicy(NetworkPolicy.NO_CACHE)
    val box = Size(width.toFloat(), height.toFloat()).takeIf { it.isKnown() }
        ?: Size(recycler.recyclerView.width.toFloat(), recycler.recyclerView.height.toFloat())
    return fittedTo(fitSize(Size(page.width, page.height), box))
}

/** Loads [page]'s preview at [width] pixels wide. */
fun RequestCreator.fitToPage(page: ProjectPage, recycler: Recycler<*>, width: Int): RequestCreator {
    val w = width.takeIf { it > 0 } ?: recycler.recyclerView.width
    if (page.width <= 0.0 || w <= 0) return this
    return fittedTo(Size(w.toFloat(), (w * page.height / page.width).toFloat()))
}

/** Loads an image of [size] at the width of one list cell, less [margin]. WebP images decode with alpha. */
fun RequestCreator.fitToSize(size: Size, recycler: Recycler<*>, margin: Int = 0, useWebP: Boolean = false): RequestCreator {
    if (!useWebP) config(Bitmap.Config.RGB_565)
    return fittedTo(recycler.fitSize(size, margin))
}

/** Resizes the request to [size] fitted to one cell of [recycler], less [margin]; returns the fitted size. */
fun RequestCreator.resizeRequest(size: Size, recycler: Recycler<*>, margin: Int = 0): Size =
    recycler.fitSize(size, margin).also { fittedTo(it) }

/** Page previews in the page list: fitted to the cell, with rounded corners; previews made on the fly are not cached. */
fun RequestCreator.decoratePreview(page: ProjectPage, recycler: Recycler<*>, cornerRadius: Int, onTheFly: Boolean): RequestCreator {
    if (onTheFly)
        memoryPolicy(MemoryPolicy.NO_STORE)
    return fittedTo(recycler.fitSize(Size(page.width, page.height))).transform(RoundedTransformation(cornerRadius))
}

/** Video cover: fitted into the cell above a caption of [paddingBottom], with rounded corners. */
fun RequestCreator.applyCoverTransform(size: Size, recycler: Recycler<*>, cornerRadius: Int, paddingBottom: Int): RequestCreator {
    val cell = recycler.fitSize(size)
    val fitted = if (cell.isKnown()) Size(cell.width, max(1f, cell.height - paddingBottom)) else cell
    return fittedTo(fitted).transform(RoundedTransformation(cornerRadius))
}

/** A preview cached at [path], e.g. one made on the fly; null when there is none. */
fun cachedDrawable(context: Context?, path: String): Drawable? =
    File(path).takeIf { context != null && it.isFile }?.let { BitmapFactory.decodeFile(it.path) }?.let { BitmapDrawable(context?.resources, it) }
