package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.activity.AvailableCreditActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.core.util.intentFor

/**
 * Spends [requiredCredit] credits through the credit screen, then runs [onUsed] with the event the
 * screen sent. [onCancel] runs when the screen closes without spending, or when the balance is too
 * low (the upgrade offer is shown then). The screen reports back on the bus under a fresh item id.
 */
fun Activity.useCredit(requiredCredit: Int = 1, onCancel: () -> Unit = {}, onUsed: (BusEvent) -> Unit) {
    if (!hasUnlimitedCredits() && availableCredits() < requiredCredit) {
        Analytics.track("Insufficient credits for file conversion")
        showUpgradeOffer("Convert file")
        onCancel()
        return
    }

    val itemId = System.nanoTime().toInt().let { if (it == 0) 1 else it }
    CreditUse(itemId, onCancel, onUsed).registerEventBus()
    startActivity(intentFor<AvailableCreditActivity>("argRequiredCredit" to requiredCredit, "argPdfFlow" to true, "item" to itemId))
}

/** Waits for the credit screen's answer about [itemId]; listens until it comes. */
internal class CreditUse(private val itemId: Int, private val onCancel: () -> Unit, private val onUsed: (BusEvent) -> Unit) {
    @Suppress("unused")
    fun onEventMainThread(event: BusEvent) {
        if (event.count != itemId) return
        when (event.command) {
            "cmdUseCreditOnItem" -> {
                unregisterEventBus()
                onUsed(event)
            }
            "cmdUseCreditCancelled" -> {
                unregisterEventBus()
                onCancel()
            }
        }
    }
}
