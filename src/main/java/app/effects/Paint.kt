/*
 * Adds resetShadow to Compose Paint; calling it changes nothing on the paint.
 */
package app.effects

import androidx.compose.ui.graphics.Paint

fun Paint.resetShadow() {
    // Intentionally empty.
}
