/*
 * Switches the open progress dialog to a slower-processing message on repeat calls, using the
 * caller's shared flag to tell the first call from later ones.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.businesscards.R
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.mainDispatcher
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext

internal suspend fun VideoParts.onHeavyProcessing(heavyProcessing: Ref.BooleanRef): Boolean {
    if (isProgressDialogShowing() && hasActiveView) { // Only react while the progress dialog is up and the view is active
        if (!heavyProcessing.element) {
            heavyProcessing.element = true
            // Resetting the flag on dismiss makes the next dialog start again from the first-call
            // branch.
            progressDialog?.setOnDismissListener {
                heavyProcessing.element = false
            }
        } else withContext(mainDispatcher) {
            showProgress(R.string.this_may_take_a_while, R.string.processing)
        }

        return true
    }

    return false
}
