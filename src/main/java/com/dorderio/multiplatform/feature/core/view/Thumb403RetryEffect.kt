package com.dorderio.multiplatform.feature.core.view

import androidx.compose.runtime.MutableState
import com.dorderio.multiplatform.feature.imageAi.vm.ImageAiGenerationViewModel

/**
 * After a short delay, raises [thumb403retry] unless the high-resolution image has become visible.
 */
private suspend fun thumb403RetryEffect(
    viewModel: ImageAiGenerationViewModel,
    thumb403retry: MutableState<Boolean>
) {
    // 300ms delay — not immediate
    kotlinx.coroutines.delay(300L)
    // The state is read once, after the delay, so a high-resolution image that became visible
    // during those 300ms suppresses the retry.
    val uiState = viewModel.imageState.value
    if (!uiState.highResolutionVisible) {
        thumb403retry.value = true
    }
}
