/*
 * Holds a width and height as floats, with Int and Double constructors that convert to Float;
 * equality compares both fields and the hash comes from the text form, for example 21.0 x 29.7.
 */
package com.dorderio.app.model

import com.google.android.gms.common.annotation.KeepName
import java.io.Serializable

data class Size(
    @KeepName
    var width: Float,
    @KeepName
    var height: Float
) : Serializable {
    constructor(width: Int, height: Int) : this(width.toFloat(), height.toFloat())
    constructor(width: Double, height: Double) : this(width.toFloat(), height.toFloat())

    /** The same [width] and [height], under the names part of the editor code uses. */
    var widthValue: Float
        get() = width
        set(value) { width = value }

    /**
     * Alias of height, as widthValue is of width.
     */
    var heightValue: Float
        get() = height
        set(value) { height = value }

    override fun equals(other: Any?): Boolean = other is Size && width == other.width && height == other.height

    override fun hashCode(): Int = toString().hashCode()

    override fun toString() = "$width x $height"
}
