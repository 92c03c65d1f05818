/*
 * Routes each AI-write state emitted on a flow into the editor activity. Text updates are written
 * into every matching element action before the activity is told about them. Selection changes add
 * or remove the element id depending on loading. Failed requests choose a connection toast, a
 * processing toast, an upgrade prompt or a support toast by status. Each emitted value is cast to
 * State, so this collector must only collect a flow of those states.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.main.AiWriteViewModel.State.ElementSelectionChanged
import com.dorderio.app.activity.main.AiWriteViewModel.State.ElementTextUpdated
import com.dorderio.app.activity.main.AiWriteViewModel.State.RequestFailed
import com.dorderio.app.network.isConnectionError
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.showUpgrade
import com.dorderio.app.utilities.toReadableName
import com.dorderio.businesscards.R
import com.dorderio.core.base.findActivity
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.showToastOnUiThread
import com.dorderio.core.util.showToastRes
import java.net.HttpURLConnection.HTTP_FORBIDDEN
import java.net.HttpURLConnection.HTTP_PAYMENT_REQUIRED
import kotlinx.coroutines.flow.FlowCollector

class AiWriteStateCollector<T>(
    val activity: EditorActivity,
) : FlowCollector<T> {
    private suspend fun handle(state: AiWriteViewModel.State) {
        when (state) {
            is ElementTextUpdated -> {
                val elementId = state.elementId
                // Every action whose element id matches gets the new text, not only the first;
                // with no match the actions stay unchanged but the activity is still notified
                // below.
                for (action in activity.elementActions) {
                    if (action.editorElement.id == elementId) {
                        // The stored text comes from state.newText.
                        action.editorElement.text = state.newText
                    }
                }

                // This runs after the loop, so the activity already sees element actions holding
                // the new text.
                activity.onElementTextUpdated(state.newText, elementId)
            }

            is ElementSelectionChanged -> {
                // A loading state adds the id and refreshes selection state; a finished one
                // removes the id and clears selection state.
                if (state.isLoading) {
                    activity.selectedElementIds.add(state.elementId)
                    activity.updateSelectionState()
                } else {
                    activity.selectedElementIds -= state.elementId
                    activity.clearSelectionState()
                }
            }

            is RequestFailed -> {
                // Checks run in order: connection errors, then status 422, then 402 or 403, and
                // any other status falls through to the support toast.
                if (state.status.isConnectionError)
                    activity.showToastRes(R.string.please_check_your_connection)
                else if (state.status == 422)
                    activity.showToastRes(R.string.we_could_not_process_your_request_at_this_time)
                else if (state.status == HTTP_PAYMENT_REQUIRED || state.status == HTTP_FORBIDDEN) {
                    // The account lacks access to this feature, so offer an upgrade
                    activity.findActivity().showUpgrade("AI write from ${state.actionType.name.toReadableName()}")
                } else {
                    // This fallback toast uses showToastOnUiThread, unlike the resource toasts in
                    // the branches above.
                    activity.showToastOnUiThread(
                        R.string.please_try_again_later_or_contact_support_at_s.getStringWithArgs(SupportContact.getSupportText())
                    )
                }
            }
        }
    }

    /**
     * The cast satisfies the generic FlowCollector while handle needs a State; a value of any
     * other type throws ClassCastException here.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) = handle(value as AiWriteViewModel.State)
}
