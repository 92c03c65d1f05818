package com.dorderio.multiplatform.feature.core.view

import com.dorderio.multiplatform.feature.core.channel.ImageAiActionHandler as ActionHandler
import com.dorderio.multiplatform.feature.imageAi.vm.ImageAiAction
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reacts to navigation actions emitted by the view model:
 * [ImageAiAction.BackAction] -> pop the screen; [ImageAiAction.InsufficientCreditsAction] ->
 * notify [ActionHandler.onInsufficientCredits] and pop.
 */
private class ActionCollector(
    private val onBack: () -> Unit,
    private val actionHandler: ActionHandler,
) : FlowCollector<ImageAiAction> {
    /**
     * Only the two navigation actions are handled here. Every other action is ignored, so new
     * action types need their own branch.
     */
    override suspend fun emit(value: ImageAiAction) {
        when (value) {
            ImageAiAction.BackAction -> onBack()
            // The credits handler runs before the screen is popped, while the screen is still on
            // the back stack.
            ImageAiAction.InsufficientCreditsAction -> {
                actionHandler.onInsufficientCredits()
                onBack()
            }
            else -> {}
        }
    }
}
