/*
 * Describes an SVG font face by family, weight, stretch, style flags and asset ids.
 */
package com.dorderio.app.utilities

data class SvgFont(
    val assetId: Long?,
    val assetSourceId: Long?,
    val family: String,
    val weight: Int?,
    val stretch: String?,
    val italic: Boolean,
    val oblique: Boolean
)
