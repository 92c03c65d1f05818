package com.dorderio.app.utilities

import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Size

/** The formats of [formats] whose width, height and unit are exactly those of [size] in [unit], in their order. */
fun findFormatsForSize(size: Size, unit: String?, formats: List<LayoutFormat>): List<LayoutFormat> =
    formats.filter { it.unit == unit && it.width == size.width && it.height == size.height }
