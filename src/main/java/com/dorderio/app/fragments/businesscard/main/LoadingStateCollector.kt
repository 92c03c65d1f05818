/*
 * Collects digital card states, hiding the EditCard's progress indicator on each emission.
 */
package com.dorderio.app.fragments.businesscard.main

import android.view.View
import com.dorderio.app.viewmodel.businesscard.DigitalCardState
import kotlinx.coroutines.flow.FlowCollector

internal class LoadingStateCollector(
    private val editCard: EditCard
) : FlowCollector<DigitalCardState> {

    override suspend fun emit(value: DigitalCardState) = updateVisibility(value)

    private fun updateVisibility(state: DigitalCardState) {
        editCard.setProgressVisibility(View.GONE)
        // The loading view stays visible unless the state reports an open preview; isPreviewOpen
        // true makes it GONE.
        editCard.loadingView.visibility = if (state.isPreviewOpen) View.GONE else View.VISIBLE
    }
}
