package com.dorderio.app.utilities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.dorderio.businesscards.R

/**
 * Tells the user that no subscription is active. Contacting support runs [onConfirm]; cancelling
 * or dismissing runs [onCancel]. [reason] goes with the analytics event.
 */
fun Context.showNoSubscriptionAlert(reason: String, onCancel: () -> Unit, onConfirm: () -> Unit): AlertDialog? {
    if (this is Activity && (isFinishing || isDestroyed)) return null
    Analytics.logEvent("No subscription alert", "reason" to reason)
    return AlertDialog.Builder(this)
        .setTitle(R.string.you_have_no_active_subscriptions)
        .setPositiveButton(R.string.contact_us) { _, _ -> onConfirm() }
        .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel() }
        .setOnCancelListener { onCancel() }
        .show()
}
