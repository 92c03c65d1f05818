/*
 * Dismisses the progress dialog if it still exists, then reports the fetch as finished with no
 * image.
 */
package com.dorderio.core.util

import android.app.Dialog
import java.lang.ref.WeakReference

fun ImageProvider.handleFetchedImageNoResult(progress: WeakReference<Dialog?>, action: (image: ImageProvider.Companion.ImageItem?) -> Unit) {
    progress.get()?.let { dismissProgress(it) }
    action(null)
}
