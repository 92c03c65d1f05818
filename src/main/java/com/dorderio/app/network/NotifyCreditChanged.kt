/*
 * Signals a credit change by posting the cmdNotifyCreditChanged BusEvent through postDelayed.
 */
package com.dorderio.app.network

import com.dorderio.app.model.BusEvent

internal suspend fun notifyCreditChanged() {
    BusEvent("cmdNotifyCreditChanged").postDelayed()
}
