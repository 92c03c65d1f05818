package com.dorderio.app.utilities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.dorderio.core.util.logThrowable

/** Opens the store's page where the user manages this app's subscriptions. */
fun Activity.manageSubscriptions() {
    val uri = Uri.parse("https://play.google.com/store/account/subscriptions?package=$packageName")
    try {
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (e: ActivityNotFoundException) {
        logThrowable(5, e)
        showError()
    }
}
