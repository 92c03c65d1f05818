package com.dorderio.app.utilities

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.dorderio.businesscards.R

/**
 * Makes sure [purchase] has an account to belong to: when signed in, [onAccount] runs at once with the user id;
 * otherwise the user is asked to create an account (the sign-in's result comes back to this activity, and the
 * purchase is attached to the account by the session's purchase check) and the prompt is returned. Null when no
 * prompt could be shown; cancelling the prompt closes the activity.
 */
fun Activity.ensureAccount(purchase: Purchase, reason: String, onAccount: (String) -> Unit): Any? {
    if (isSignedIn()) {
        onAccount(currentUserId())
        return purchase
    }
    return showSignUpPrompt(R.string.create_an_account_to_keep_your_purchase, onCancel = { finish() }, reason = reason)
}
