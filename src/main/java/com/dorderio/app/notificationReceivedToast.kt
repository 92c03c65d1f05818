/*
 * Shows a received notification's title and body together as one toast on the UI thread.
 */
package com.dorderio.app

import android.content.Context
import com.dorderio.core.util.showToastOnUiThread

suspend fun notificationReceivedToast(
    context: Context,
    title: String?,
    body: String?,
) {
    // A null title drops the newline: (null, "Hi") gives "Hi", ("T", null) gives "T\n".
    context.showToastOnUiThread("${title?.plus("\n") ?: ""}${body ?: ""}")
}
