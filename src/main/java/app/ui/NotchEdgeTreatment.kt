/*
 * Draws a straight edge with a triangular notch whose apex sits offset back from the edge's end.
 */
package app.ui

import com.google.android.material.shape.EdgeTreatment
import com.google.android.material.shape.ShapePath

class NotchEdgeTreatment(
    val size: Float,
    val offset: Float
) : EdgeTreatment() {
    override fun getEdgePath(length: Float, center: Float, interpolation: Float, shapePath: ShapePath) {
        val x = length - offset
        shapePath.apply {
            // At interpolation 0 every point lies on y=0, so the edge is flat.
            lineTo(x - size * interpolation, 0f)
            lineTo(x, -size * interpolation)
            lineTo(x + size * interpolation, 0f)
            lineTo(length, 0f)
        }
    }
}
