package com.dorderio.app.utilities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.dorderio.core.util.logException

/**
 * Opens [url] of [app]'s web site in the browser through the server's sign-in, so the user arrives
 * signed in; [newTask] starts the browser outside this app's task. [reason] is tracked.
 */
fun Activity.dorderioWebLogin(app: App, url: String, newTask: Boolean, reason: String) {
    Analytics.track("Web login", mapOf("reason" to reason, "app" to app.name))
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(app.getAuthorizeUrl(url)))
    if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        logException(e)
    }
}
