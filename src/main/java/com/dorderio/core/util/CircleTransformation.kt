/*
 * Crops a bitmap to its centred square and paints that square as an anti-aliased circle on a new
 * ARGB_8888 bitmap, which Picasso caches under the given key.
 */
package com.dorderio.core.util

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

open class CircleTransformation(private val cacheKey: String) : Transformation {

    override fun key() = cacheKey

    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)

        // These offsets centre the crop. For example, a 200x100 source gives size 100, x 50 and y
        // 0.
        val x = (source.width  - size) / 2
        val y = (source.height - size) / 2

        val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
        // createBitmap can return the source itself when the crop covers all of it, so the source
        // is recycled only when a separate square was made.
        if (squaredBitmap != source)
            source.recycle()

        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        val paint = Paint()
        val shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.shader = shader
        paint.isAntiAlias = true

        val r = size / 2f
        canvas.drawCircle(r, r, r, paint)

        // After drawCircle the output holds the pixels, so the square is freed before returning.
        squaredBitmap.recycle()
        return bitmap
    }

}
