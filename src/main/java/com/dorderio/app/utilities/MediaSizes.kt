package com.dorderio.app.utilities

import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator
import kotlin.math.roundToInt

/** [size] of a media item fitted to one cell of the list, less [spacing] on either side. */
fun Recycler<*>.mediaSizeFor(size: Size, spacing: Int = 0): Size = fitSize(size, spacing)

/** Loads the thumbnail at the cell size of a media item of [size] in [recycler]. */
fun RequestCreator.setThumbnailSize(size: Size, recycler: Recycler<*>, spacing: Int = 0): RequestCreator {
    val cell = recycler.mediaSizeFor(size, spacing)
    if (cell.width >= 1f && cell.height >= 1f) resize(cell.width.roundToInt(), cell.height.roundToInt()).centerInside()
    return this
}
