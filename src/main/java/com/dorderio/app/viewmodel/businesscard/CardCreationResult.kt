package com.dorderio.app.viewmodel.businesscard

/**
 * Closed set of outcomes, so a `when` over it without `else` must cover every case; a new subtype
 * breaks such checks at compile time.
 */
sealed interface CardCreationResult {
    data class Progress(val isVisible: Boolean) : CardCreationResult
    data object Success : CardCreationResult
    data class Error(val error: String, val message: String) : CardCreationResult
    data class UploadError(val imageKey: String) : CardCreationResult
    data class SlugError(val message: String) : CardCreationResult
    data class SlugSuccess(val message: String) : CardCreationResult
    data object SlugCheckSuccess : CardCreationResult
    data object SlugProgress : CardCreationResult
    data object LimitReached : CardCreationResult
}
