// Stand-in for Sharp's SharpDrawable (com.pixplicity.sharp, not served here): draws a recorded SVG picture scaled to the drawable's bounds.
package com.pixplicity.sharp

import android.graphics.Canvas
import android.graphics.Picture
import android.graphics.Rect
import android.graphics.drawable.PictureDrawable
import android.os.Looper
import android.view.View

open class SharpDrawable(picture: Picture) : PictureDrawable(picture) {

    /** Called with the canvas moved to the bounds' origin, before the picture is scaled to the bounds and drawn. */
    protected open fun onBeforeDraw(canvas: Canvas, picture: Picture, bounds: Rect) {}

    override fun draw(canvas: Canvas) {
        val picture = picture ?: return
        val bounds = bounds
        if (bounds.isEmpty || picture.width <= 0 || picture.height <= 0)
            return

        val saved = canvas.save()
        try {
            canvas.clipRect(bounds)
            canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
            onBeforeDraw(canvas, picture, bounds)
            canvas.scale(bounds.width().toFloat() / picture.width, bounds.height().toFloat() / picture.height)
            canvas.drawPicture(picture)
        } finally {
            canvas.restoreToCount(saved)
        }
    }

    companion object {
        /** Pictures need software drawing; the view is switched to a software layer, on its own thread. */
        @JvmStatic
        fun prepareView(view: View?) {
            view ?: return
            if (Looper.myLooper() == Looper.getMainLooper())
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            else
                view.post { view.setLayerType(View.LAYER_TYPE_SOFTWARE, null) }
        }
    }
}
