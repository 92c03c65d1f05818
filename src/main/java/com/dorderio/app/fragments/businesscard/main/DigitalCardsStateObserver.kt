/*
 * Applies a new card list to DigitalCards only when it differs from the current one, caching a
 * mutable copy and then reloading and resetting the items.
 */
package com.dorderio.app.fragments.businesscard.main

import com.dorderio.app.model.Cache
import com.dorderio.app.viewmodel.businesscard.DigitalCardState

internal fun DigitalCards.onCardsState(state: DigitalCardState) {
  if (cards != state.userCards) {
    // A null list leaves the current cards untouched.
    state.userCards?.let {
      cards = it

      Cache.setDigitalCards(it.toMutableList())
      reload()

      setItems(cards)
    }
  }
}
