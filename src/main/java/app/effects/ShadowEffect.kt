/*
 * Holds the blur radius, x and y offsets and color of one shadow as read-only values.
 */
package app.effects

import androidx.compose.ui.graphics.Color

class ShadowEffect(
    val radius: Float,
    val offsetX: Float,
    val offsetY: Float,
    val color: Color
) {

}
