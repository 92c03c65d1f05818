/*
 * Deletes a card through the repository and reacts to the returned HTTP-style status. On success
 * it lowers the stored card counter by one, emits success and drops the card from the state's card
 * list. On failure it sets an error whose key carries the status and whose message depends on
 * whether the network is available. The progress event is emitted before the request starts.
 */
package com.dorderio.app.viewmodel.businesscard

import android.content.Context
import com.dorderio.app.utilities.getUserPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.getInt
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.putInt2
import com.dorderio.core.util.isNetworkAvailable
import kotlinx.coroutines.flow.update

suspend fun DigitalCardViewModel.deleteCardAndRefresh(context: Context, cardId: String) {
    val applicationContext = context.applicationContext
    mutableEvents.emit(CardCreationResult.ProgressState(true))
    val userPrefs = getUserPrefs()
    val status = repository.deleteCard(cardId)
    // Any status below 300 counts as success: 204 goes this way, while 404 goes to the error
    // branch with key "delete_card_404".
    if (status < 300) {
        userPrefs.getInt("prefsKeyDigitalCardCreatedMap").let { userPrefs.putInt2("prefsKeyDigitalCardCreatedMap", it - 1) }
        mutableEvents.emit(CardCreationResult.SuccessState)
        // Remove deleted card from state
        mutableState.update { currentState ->
            currentState.copy(
                userCards = currentState.userCards?.filter { it.id != cardId }
            )
        }
    } else {
        val key = "delete_card_$status"
        val description =
            if (applicationContext.isNetworkAvailable())
                getStringWithArgs(R.string.please_try_again_later_or_contact_support_at_s, getStringRes(R.string.support_at_app_com))
            else
                getStringRes(R.string.please_check_your_internet_connection_and_try_again)

        setErrorState(key, description)
    }
}
