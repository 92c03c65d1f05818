/*
 * Builds ShadowEffect values and sets them as a shadow layer on Compose Paint; createShadow scales
 * the radius, and applyShadow passes the stored values through unchanged.
 */
package app.effects

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toArgb
import io.github.alexzhirkevich.compottie.internal.platform.BlurSigmaScale

fun Paint.applyShadow(effect: ShadowEffect) {
    // setShadowLayer lives on the platform paint and takes the color as a packed ARGB int, hence
    // the toArgb conversion.
    asFrameworkPaint().setShadowLayer(
        effect.radius,
        effect.offsetX,
        effect.offsetY,
        effect.color.toArgb()
    )
}

/**
 * Only the radius is multiplied by BlurSigmaScale. Offsets and color pass through unchanged.
 */
fun createShadow(radius: Float, x: Float, y: Float, color: Color): ShadowEffect {
    return ShadowEffect(
        radius = BlurSigmaScale * radius,
        offsetX = x,
        offsetY = y,
        color = color
    )
}
