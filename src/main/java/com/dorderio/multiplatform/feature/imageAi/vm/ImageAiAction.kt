/*
 * Closed set of two singleton actions whose toString gives short names without the Action suffix.
 */
package com.dorderio.multiplatform.feature.imageAi.vm

sealed interface ImageAiAction {

    data object BackAction : ImageAiAction {
        override fun toString() = "Back"
    }

    data object InsufficientCreditsAction : ImageAiAction {
        override fun toString() = "InsufficientCredits"
    }
}
