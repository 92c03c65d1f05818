/*
 * Handles card-creation results on DigitalCards: progress is hidden on success or error, and
 * errors are shown to the user.
 */
package com.dorderio.app.fragments.businesscard.main

import com.dorderio.app.utilities.showSupport
import com.dorderio.app.viewmodel.businesscard.CardCreationResult
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.showToastFromFragment

internal fun DigitalCards.onCreationResult(result: CardCreationResult) {
  when (result) {
    is CardCreationResult.ErrorState -> {
      hideProgress()
      // A message containing the support string goes to showSupport with the raw error, but
      // nothing is shown when activity is null; any other message becomes a toast.
      if (result.message.contains(getStringRes(R.string.support_at_app_com))) {
        activity?.let { showSupport(it, result.error) }
      } else {
        showToastFromFragment(result.message)
      }
    }
    CardCreationResult.SuccessState -> hideProgress()
    else -> { /* no-op */ }
  }
}
