package com.dorderio.app.utilities

import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator
import kotlin.math.min

/**
 * The size an item shaped like [size] takes in the horizontal list [rv]: as tall as the list less
 * [spacing], and at most as wide as the list less [horizontalPadding]. Before the list is laid out,
 * [size] itself.
 */
fun Recycler<*>.measureItemSize(size: Size, rv: RecyclerView, horizontalPadding: Int = 0, spacing: Int = 0): Size {
    val height = rv.height - rv.paddingTop - rv.paddingBottom - spacing
    if (size.width <= 0f || size.height <= 0f || height <= 0) return size
    val width = height * size.width / size.height
    val maxWidth = rv.width - horizontalPadding
    return if (maxWidth in 1 until width.toInt())
        Size(maxWidth.toFloat(), maxWidth * size.height / size.width)
    else
        Size(width, height.toFloat())
}

/**
 * Resizes the request to the item size [measureItemSize] gives for [size] in [rv], no wider than
 * [windowWidth] less [horizontalPadding]; nothing is resized unless [resize] is set (local
 * placeholders are not).
 */
fun RequestCreator.resizeForRecycler(
    size: Size,
    recycler: Recycler<*>,
    rv: RecyclerView,
    horizontalPadding: Int,
    spacing: Int,
    windowWidth: Int,
    resize: Boolean
): RequestCreator {
    if (!resize) return this
    val itemSize = recycler.measureItemSize(size, rv, horizontalPadding, spacing)
    val width = min(itemSize.width.toInt(), windowWidth - horizontalPadding)
    val height = if (itemSize.width > 0f) (width * itemSize.height / itemSize.width).toInt() else 0
    return if (width > 0 && height > 0) resize(width, height).centerInside() else this
}
