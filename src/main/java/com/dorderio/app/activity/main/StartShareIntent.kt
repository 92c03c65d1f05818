/*
 * Launches a share intent. If launching throws, it retries without an explicit component when a
 * target component was requested, or else shows a toast saying no app can open the file. Coroutine
 * cancellation is rethrown instead of being handled.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.showToastRes
import java.util.concurrent.CancellationException

fun startShareIntent(activity: ToolbarActivity, shareIntent: Intent, shareToComponent: String?) {
    try {
        activity.startActivity(shareIntent)
        // A null result from the try expression means success, so the let block below runs only
        // for a caught failure.
        null
    } catch (e: Throwable) {
        if (e is CancellationException)
            throw e
        else
            logThrowable(6, e)
        e
    }?.let {
        // Retry without the forced target component, otherwise tell the user nothing can open the file
        if (shareToComponent != null)
            // This second launch is not inside the try, so a failure here propagates to the
            // caller.
            activity.startActivity(shareIntent.setComponent(null))
        else
            activity.showToastRes(com.dorderio.businesscards.R.string.you_dont_have_any_apps_capable_of_opening_this_type_of_file)
    }
}
