package com.dorderio.app.utilities

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.dorderio.businesscards.R

/**
 * Closes the payment screen shown over [this] activity: the top fragment when one is stacked,
 * else the activity itself. Safe to call from any thread.
 */
fun Activity.dismissPaymentOverlay() = runOnUiThread {
    if (isFinishing) return@runOnUiThread
    val fragments = (this as? FragmentActivity)?.supportFragmentManager
    if (fragments != null && fragments.backStackEntryCount > 0) fragments.popBackStack() else finish()
}

/**
 * After a payment failed for a reason nobody recognised: offers to contact support. [onResult]
 * gets false when the user asks for support, true when they close the dialog (or there is no
 * screen to show it on). Safe to call from any thread.
 */
fun Activity?.showUsageDialog(onResult: (Boolean) -> Unit) {
    val activity = this
    if (activity == null || activity.isFinishing) return onResult(true)
    activity.runOnUiThread {
        AlertDialog.Builder(activity)
            .setTitle(R.string.payment)
            .setMessage(activity.getString(R.string.please_try_again_later_or_contact_support_at_s, activity.getString(R.string.support_at_app_com)))
            .setPositiveButton(R.string.contact_us) { _, _ -> onResult(false) }
            .setNegativeButton(R.string.no) { _, _ -> onResult(true) }
            .setOnCancelListener { onResult(true) }
            .show()
    }
}
