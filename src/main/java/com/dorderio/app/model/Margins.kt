/*
 * Immutable margin values on four sides, with a unit that defaults to "px", serializable and
 * compared by all five fields.
 */
package com.dorderio.app.model

import com.google.android.gms.common.annotation.KeepName
import java.io.Serializable

data class Margins(
    @KeepName val left: Double,
    @KeepName val top: Double,
    @KeepName val right: Double,
    @KeepName val bottom: Double,
    @KeepName val unit: String = "px"
) : Serializable {
    override fun equals(other: Any?) = other is Margins && left == other.left && top == other.top && right == other.right && bottom == other.bottom && unit == other.unit

    /**
     * toString leaves out unit, so appending it keeps the hash in step with equals.
     */
    override fun hashCode() = "$this $unit".hashCode()

    override fun toString() = "$left $top $right $bottom"
}
