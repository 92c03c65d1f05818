/*
 * Immutable flags for one image's loading progress, from which placeholder and fallback visibility
 * are derived.
 */
package com.dorderio.multiplatform.feature.imageAi.vm

import androidx.compose.runtime.Immutable

@Immutable
data class ImageViewState(
    val hasResult: Boolean = false,
    val resultVisible: Boolean = false,
    val highResolutionVisible: Boolean = false,
    val highResolutionFailed: Boolean = false, // true if high-res failed
    val thumbFailed: Boolean = false,
    val retried: Boolean = false
) {

    /**
     * Example: with a result that is not yet visible, the placeholder shows unless high resolution
     * has already failed.
     */
    val isPlaceholderVisible: Boolean get() = !hasResult || (!resultVisible && !highResolutionFailed)
    val isFallbackShown: Boolean get() = highResolutionFailed && thumbFailed
}
