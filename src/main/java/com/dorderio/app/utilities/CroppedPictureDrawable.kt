package com.dorderio.app.utilities

import android.graphics.Canvas
import android.graphics.Picture
import android.graphics.Rect
import android.graphics.RectF
import com.pixplicity.sharp.SharpDrawable

class CroppedPictureDrawable(picture: Picture) : SharpDrawable(picture) {

    /**
     * The area of the picture to be drawn, scaled at render time to fill the canvas.
     */
    private var cropArea: RectF? = null

    /**
     * Cached crop info for drawing with optimal efficiency.
     */
    private var cropTransform: ImageTransformer.CropTransformation? = null

    /**
     * With no crop area, the canvas is left untouched and the whole picture is drawn.
     */
    override fun onBeforeDraw(canvas: Canvas, picture: Picture, bounds: Rect) {
        cropArea?.let {
            val transform = ImageTransformer.computeCrop(bounds.width(), bounds.height(), picture.getWidth().toFloat(),
                picture.getHeight().toFloat(), it, cropTransform)
            // The returned object is kept so later draws reuse it; computeCrop writes into it and
            // does not allocate.
            cropTransform = transform

            if (transform.scaleX != 1f || transform.scaleY != 1f)
                // When the scale is 1 on both axes, no canvas scale call is made.
                canvas.scale(transform.scaleX, transform.scaleY, transform.pivotX, transform.pivotY)
        }
    }

    /**
     * Sets the [area] of the picture to be drawn, or null to draw all of it.
     */
    fun setCropArea(area: Rect?) {
        if (area == null)
            cropArea = null
        else {
            // An existing RectF is updated in place so that repeated crop changes do not allocate.
            val current = cropArea
            if (current == null)
                cropArea = RectF(area)
            else
                current.set(area)
        }

        // Redraw is required because the crop is applied only at draw time.
        invalidateSelf()
    }
}
