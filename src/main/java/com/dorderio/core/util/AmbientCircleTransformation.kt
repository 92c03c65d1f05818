package com.dorderio.core.util

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.annotation.ColorInt
import androidx.palette.graphics.Palette

/** Which colour of an image's palette sets the mood around it. */
enum class Ambiance { VIBRANT, DARK_VIBRANT, LIGHT_VIBRANT, MUTED, DARK_MUTED, LIGHT_MUTED, DOMINANT }

/**
 * Crops the image to a circle like [CircleTransformation] and hands [onAmbientColor], on the main
 * thread, the image's colour of the given [ambiance]; [defaultColor] when the image has none.
 */
class AmbientCircleTransformation(
    cacheKey: String,
    @ColorInt private val defaultColor: Int,
    private val ambiance: Ambiance,
    private val onAmbientColor: (Int) -> Unit
) : CircleTransformation(cacheKey) {

    override fun transform(source: Bitmap): Bitmap {
        val palette = Palette.from(source).generate()
        val color = when (ambiance) {
            Ambiance.VIBRANT -> palette.getVibrantColor(defaultColor)
            Ambiance.DARK_VIBRANT -> palette.getDarkVibrantColor(defaultColor)
            Ambiance.LIGHT_VIBRANT -> palette.getLightVibrantColor(defaultColor)
            Ambiance.MUTED -> palette.getMutedColor(defaultColor)
            Ambiance.DARK_MUTED -> palette.getDarkMutedColor(defaultColor)
            Ambiance.LIGHT_MUTED -> palette.getLightMutedColor(defaultColor)
            Ambiance.DOMINANT -> palette.getDominantColor(defaultColor)
        }
        Handler(Looper.getMainLooper()).post { onAmbientColor(color) }
        return super.transform(source)
    }
}
