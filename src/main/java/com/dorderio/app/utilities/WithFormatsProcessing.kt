/*
 * Shows the fragment's progress indicator with the processing message when invoked from a
 * coroutine.
 */
package com.dorderio.app.utilities

import com.dorderio.businesscards.R
import com.dorderio.core.fragment.ScreenFragment

import kotlinx.coroutines.CoroutineScope

internal class WithFormatsProcessing(private val withFormats: ScreenFragment) {
    suspend operator fun invoke(scope: CoroutineScope) {
        withFormats.showProgress(R.string.processing)
    }
}
