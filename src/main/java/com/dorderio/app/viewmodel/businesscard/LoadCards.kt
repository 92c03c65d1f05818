/*
 * Fetches the user's cards from the repository and either records an error or emits success and
 * replaces the card list held in state.
 */
package com.dorderio.app.viewmodel.businesscard

import android.content.Context
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.isNetworkAvailable
import kotlinx.coroutines.flow.update

suspend fun DigitalCardViewModel.loadCards(context: Context) {
    val applicationContext = context.applicationContext

    val (status, cards) = repository.getCards(true)
    // A null list is what marks failure here, not the status itself; a 500 with no cards yields
    // the error key "cards_500".
    if (cards == null) {
        val key = "cards_$status"
        val description =
            if (applicationContext.isNetworkAvailable())
                getStringWithArgs(R.string.please_try_again_later_or_contact_support_at_s, getStringRes(R.string.support_at_app_com))
            else
                getStringRes(R.string.please_check_your_internet_connection_and_try_again)

        setErrorState(key, description)
        return
    }

    // Success is emitted before the state holds the new list.
    mutableEvents.emit(CardCreationResult.SuccessState)
    mutableState.update { currentState ->
        currentState.copy(
            userCards = cards.toList()
        )
    }
}
