/*
 * Reports a failed image upload by emitting UploadErrorState with imageKey on the view model's
 * events flow.
 */
package com.dorderio.app.viewmodel.businesscard

import kotlinx.coroutines.CoroutineScope

internal class UploadImageKeyLambda(
    private val model: DigitalCardViewModel,
    private val imageKey: String
) {
    suspend fun invoke(scope: CoroutineScope) {
        model.mutableEvents.emit(CardCreationResult.UploadErrorState(imageKey))
    }
}
