package com.dorderio.app.utilities

import android.content.Intent
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.showToastRes
import java.util.concurrent.CancellationException

/**
 * @param shareIntent The intent to launch a component from
 * @param componentName If not `null` and [shareIntent] fails to start that component, it will be launched again
 * without specifying a component. Otherwise a failure toast is shown.
 */
inline fun ToolbarActivity.startShareIntent(shareIntent: Intent, componentName: String?) {
    var failed = false

    try {
        // Both attempts use request code 9000, so the result comes back the same way whichever one
        // starts.
        startActivityForResult(shareIntent, 9000)
    } catch (e: Throwable) {
        // Cancellation is rethrown so it is not treated as a launch failure.
        if (e is CancellationException) throw e
        failed = true
        logThrowable(6, e)
    }

    if (failed)
        // The retry clears the component so any matching app may handle the intent. A failure on
        // this second attempt is not caught here.
        if (componentName != null)
            startActivityForResult(shareIntent.setComponent(null), 9000)
        else
            showToastRes(R.string.you_dont_have_any_apps_capable_of_opening_this_type_of_file)
}
