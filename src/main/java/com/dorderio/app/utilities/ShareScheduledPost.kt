package com.dorderio.app.utilities

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import com.dorderio.core.util.debug

/**
 * Shares the scheduled post [postId] that is due now to its social network [app]: its text and the link to its
 * design go to that app, or to the share sheet when the app is not installed.
 */
fun shareScheduledPost(context: Context, app: App, url: String, postId: String, text: String) {
    debug("Sharing scheduled post $postId to ${app.displayName()}")
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, if (text.isBlank()) url else "$text\n$url")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    try {
        context.startActivity(Intent(send).setPackage(app.packageName))
    } catch (e: ActivityNotFoundException) {
        context.startActivity(Intent.createChooser(send, app.displayName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
