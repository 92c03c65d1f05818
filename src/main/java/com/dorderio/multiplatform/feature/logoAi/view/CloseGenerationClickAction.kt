/*
 * Adapts the view model's close handler into a no-argument function value that calls onClose.
 */
package com.dorderio.multiplatform.feature.logoAi.view

import com.dorderio.multiplatform.feature.logoAi.vm.LogoAiMainViewModel

class CloseGenerationClickAction(private val receiver: LogoAiMainViewModel): () -> Unit {
    override operator fun invoke() {
        receiver.onClose()
    }
}
