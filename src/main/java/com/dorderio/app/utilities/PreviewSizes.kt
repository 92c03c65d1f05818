package com.dorderio.app.utilities

import com.dorderio.app.model.Size

/** The size to request a preview of a [width] x [height] item at, [scale] times larger; null while either is unknown. */
fun previewSize(width: Number?, height: Number?, scale: Double = 1.0): Size? {
    val w = width?.toDouble() ?: return null
    val h = height?.toDouble() ?: return null
    return if (w <= 0.0 || h <= 0.0) null else Size(w * scale, h * scale)
}
