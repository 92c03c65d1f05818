// Stand-in for the azeesoft colour picker's hue slider (com.azeesoft.lib.colorpicker, not served here): a SeekBar over 0..360 degrees drawn on the hue spectrum.
package com.azeesoft.lib.colorpicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatSeekBar

open class HuePicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatSeekBar(context, attrs) {

    fun interface BitmapGenerationFailedListener {
        fun onBitmapGenerationFailedListener()
    }

    private var bitmapGenerationFailedListener: BitmapGenerationFailedListener? = null
    private var scrollView: ColorPickerCompatScrollView? = null

    init {
        max = 360
    }

    fun setBitmapGenerationFailedListener(listener: BitmapGenerationFailedListener?) {
        bitmapGenerationFailedListener = listener
    }

    fun setColorPickerCompatScrollView(scrollView: ColorPickerCompatScrollView?) {
        this.scrollView = scrollView
    }

    /** Draws the hue spectrum as the bar's track; without a size yet there is nothing to draw and the listener hears of it. */
    fun reloadBitmap() {
        val width = width - paddingLeft - paddingRight
        if (width <= 0) {
            bitmapGenerationFailedListener?.onBitmapGenerationFailedListener()
            return
        }
        val hsv = floatArrayOf(0f, 1f, 1f)
        val pixels = IntArray(width) { x ->
            hsv[0] = 360f * x / width
            Color.HSVToColor(hsv)
        }
        val bitmap = Bitmap.createBitmap(pixels, width, 1, Bitmap.Config.ARGB_8888)
        progressDrawable = BitmapDrawable(resources, bitmap)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && w != oldw)
            reloadBitmap()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> scrollView?.setScrollDisabled(true)
            else -> scrollView?.setScrollDisabled(false)
        }
        return super.onTouchEvent(event)
    }
}
