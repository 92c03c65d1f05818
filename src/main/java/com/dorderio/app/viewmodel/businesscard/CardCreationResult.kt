/*
 * Sealed set of outcomes for card creation and slug checks, so a `when` over it must handle all
 * nine cases to be exhaustive.
 */
package com.dorderio.app.viewmodel.businesscard

sealed interface CardCreationResult {
    /**
     * Hiding the progress indicator is expressed as ProgressState(false), not as a separate case.
     */
    data class ProgressState(val isVisible: Boolean) : CardCreationResult
    data object SuccessState : CardCreationResult
    data class ErrorState(val error: String, val message: String) : CardCreationResult
    data class UploadErrorState(val imageKey: String) : CardCreationResult
    data class SlugErrorState(val message: String) : CardCreationResult
    data class SlugSuccessState(val message: String) : CardCreationResult
    data object SlugCheckSuccessState : CardCreationResult
    data object SlugProgressState : CardCreationResult
    data object LimitReached : CardCreationResult
}
