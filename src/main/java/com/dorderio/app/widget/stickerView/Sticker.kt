package com.dorderio.app.widget.stickerView

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * One item on a [StickerView]. The sticker draws itself in its own frame, from (0, 0) to
 * ([width], [height]); [matrix] places that frame on the canvas (scale, then rotation, then
 * translation, with any flip applied about the frame's centre).
 */
abstract class Sticker {
    var id: String = UUID.randomUUID().toString()

    val matrix = Matrix()

    open var width: Int = 0
    open var height: Int = 0

    /** 0 to 255. */
    open var alpha: Int = 255

    /** Multiplies [alpha] when drawing, e.g. for fades. */
    open var alphaFraction: Float = 1f

    /** The same value as [alpha], under the name the element model uses. */
    var opacity: Int
        get() = alpha
        set(value) {
            alpha = value
        }

    val opacityValue: Int
        get() = alpha

    var locked = false
    var flippedHorizontally = false
    var flippedVertically = false

    var startTime: Long? = null
    var endTime: Long? = null
    var fadeTime: Long = 0

    /** Set while a server job (such as background removal) works on this sticker. */
    var processing = false

    open val licenseId: String?
        get() = null

    abstract fun draw(canvas: Canvas)

    /** Gives back resources held for drawing once the sticker has left its view. */
    open fun recycle() {}

    private val values = FloatArray(9)

    private fun matrixValue(index: Int): Float {
        matrix.getValues(values)
        return values[index]
    }

    /** The rotation of the frame, in degrees. */
    val rotation: Float
        get() {
            val sign = if (flippedHorizontally) -1.0 else 1.0
            return Math.toDegrees(atan2(sign * matrixValue(Matrix.MSKEW_Y), sign * matrixValue(Matrix.MSCALE_X))).toFloat()
        }

    fun getScale(): Float {
        val scaleX = matrixValue(Matrix.MSCALE_X)
        val skewY = matrixValue(Matrix.MSKEW_Y)
        return sqrt(scaleX * scaleX + skewY * skewY)
    }

    /** Where the frame's origin lands on the canvas. */
    fun position(): PointF = PointF(matrixValue(Matrix.MTRANS_X), matrixValue(Matrix.MTRANS_Y))

    /** The centre of the frame on the canvas. */
    fun mappedCenter(): PointF {
        val point = floatArrayOf(width / 2f, height / 2f)
        matrix.mapPoints(point)
        return PointF(point[0], point[1])
    }

    /** The four corners of the frame on the canvas, clockwise from the top left. */
    fun mappedCorners(): FloatArray {
        val w = width.toFloat()
        val h = height.toFloat()
        val corners = floatArrayOf(0f, 0f, w, 0f, w, h, 0f, h)
        matrix.mapPoints(corners)
        return corners
    }

    fun mappedBounds(): RectF = RectF(0f, 0f, width.toFloat(), height.toFloat()).also { matrix.mapRect(it) }

    /** Whether the canvas point falls inside the frame. */
    fun contains(x: Float, y: Float): Boolean {
        val inverse = Matrix()
        if (!matrix.invert(inverse))
            return false
        val point = floatArrayOf(x, y)
        inverse.mapPoints(point)
        return point[0] in 0f..width.toFloat() && point[1] in 0f..height.toFloat()
    }

    /**
     * Mirrors the frame about its own centre: bit 1 horizontally, bit 2 vertically. Applying the
     * same flip twice restores the matrix; the flip flags are not changed here.
     */
    fun applyFlip(flip: Int) {
        val sx = if (flip and 1 != 0) -1f else 1f
        val sy = if (flip and 2 != 0) -1f else 1f
        if (sx != 1f || sy != 1f)
            matrix.preScale(sx, sy, width / 2f, height / 2f)
    }

}
