/*
 * Pairs a pixel size with its reduced ratio and renders both as text.
 */
package app.ai.config

data class AspectRatio(
    val width: Int,
    val height: Int,
    val widthRatio: Int,
    val heightRatio: Int
) {
    /**
     * Uses the ratio fields, not the pixels: 7:4 gives 1.75.
     */
    val aspectRatio: Float
        get() = widthRatio.toFloat() / heightRatio

    fun toRatioString(): String {
        return "$widthRatio:$heightRatio"
    }

    fun toSizeString(): String {
        return "${width}x$height"
    }
}
