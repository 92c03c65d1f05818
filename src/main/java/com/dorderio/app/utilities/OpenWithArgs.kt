package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.core.util.intentFor

/**
 * Opens the account setup of the signed-in user [userId] with [args] (the workspace creation flow, the workspace to
 * customise, the reason). Without a signed-in user there is no account to set up, so nothing opens.
 */
fun Context.openWithArgs(userId: String, vararg args: Pair<String, Any?>) {
    if (userId.isEmpty())
        return
    startActivity(intentFor<AccountSetupActivity>(*args).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
