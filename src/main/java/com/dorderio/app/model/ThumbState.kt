package com.dorderio.app.model

import com.google.android.gms.common.annotation.KeepName

/**
 * Flip, rotation and opacity state of a thumb.
 */
data class ThumbState(
    @KeepName val flippedHorizontally: Boolean,
    @KeepName val flippedVertically: Boolean,
    @KeepName val rotation: Float,
    @KeepName val opacity: Float
) {
    /** Divides [elementMultipliedOpacity] by the thumb's [opacity]. */
    fun toNewOpacity(elementMultipliedOpacity: Float) = elementMultipliedOpacity / opacity

    /** True if the thumb's horizontal flip state differs from [elementFlippedHorizontally]. */
    fun differsInFlipHorizontal(elementFlippedHorizontally: Boolean) =
        flippedHorizontally != elementFlippedHorizontally

    /** True if the thumb's vertical flip state differs from [elementFlippedVertically]. */
    fun differsInFlipVertical(elementFlippedVertically: Boolean) =
        flippedVertically != elementFlippedVertically

    /** Difference between [elementCumulativeRotation] and the thumb's [rotation]. */
    fun toNewRotation(elementCumulativeRotation: Float) = elementCumulativeRotation - rotation
}
