/*
 * A Picasso Transformation that draws the source into a new bitmap as a rounded rectangle. The
 * result is optionally scaled so that it covers scaledWidth by scaledHeight. The radius and margin
 * are in output pixels, so they are divided by the scale because the canvas itself is scaled. key
 * includes all four parameters so that each combination is cached separately.
 */
package com.dorderio.app.utilities

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.dorderio.core.util.logThrowable
import com.squareup.picasso.Transformation
import java.util.concurrent.CancellationException
import kotlin.math.max

class RoundedTransformation @JvmOverloads constructor(
    private val radius: Int,
    private val scaledWidth: Float = 0f,
    private val scaledHeight: Float = 0f,
    private val margin: Int = 0
) : Transformation {

    /**
     * A unique identifier that can be appended to the cache key for a transformation.
     *
     * @return the cache key for this radius, size and margin.
     */
    override fun key() = "rounded_r${radius}_sw${scaledWidth}_sh_${scaledHeight}_m${margin}"

    override fun transform(source: Bitmap): Bitmap {
        try {
            val paint = Paint()
            paint.isAntiAlias = true

            // The larger ratio wins. For example, a 200x100 source with scaledWidth 400 and
            // scaledHeight 100 gives max(2, 1) = 2 and a 400x200 output. If only one size is set,
            // the other ratio is 0.
            val imageScale = if (scaledWidth > 0 || scaledHeight > 0) max(scaledWidth / source.width, scaledHeight / source.height) else 1f
            if (imageScale > 1)
                paint.isFilterBitmap = true

            paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

            val output = Bitmap.createBitmap((source.width * imageScale).toInt(), (source.height * imageScale).toInt(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            if (imageScale != 1f)
                canvas.scale(imageScale, imageScale)
            // With margin 8 and scale 2 this gives 4 in source coordinates, which the scaled
            // canvas draws as 8 output pixels.
            val marginFloat = margin.toFloat() / imageScale
            val radiusScaled = radius.toFloat() / imageScale
            canvas.drawRoundRect(RectF(marginFloat, marginFloat, source.width - marginFloat, source.height - marginFloat), radiusScaled, radiusScaled, paint)
            if (source != output) {
                source.recycle()
            }
            return output
        } catch (e: Throwable) {
            // Cancellation is rethrown. Any other error is logged with level 6, and the
            // untransformed source is returned.
            if (e is CancellationException) throw e
            logThrowable(6, e)
            return source
        }
    }
}
