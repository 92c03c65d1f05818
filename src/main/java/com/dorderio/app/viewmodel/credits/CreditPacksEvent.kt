/*
 * One-off events sent from the credit packs view model to its observers.
 */
package com.dorderio.app.viewmodel.credits

sealed interface CreditPacksEvent {
    data class Purchase(val creditPack: String?) : CreditPacksEvent

    data object IabSetupDone : CreditPacksEvent
}
