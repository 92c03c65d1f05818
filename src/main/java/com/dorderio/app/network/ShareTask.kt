/*
 * Passes the collected paths and the format's MIME type to the ADD_TO_VIDEO redirect, with delayed
 * file deletion and, only for PNG, a delayed pop.
 */
package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.utilities.RedirectTarget

internal suspend fun OnDownload.shareTask(context: Context, paths: MutableList<String>) {
    RedirectTarget.ADD_TO_VIDEO.redirect(
        context,
        RedirectTarget.Params(
            data = paths.toList(),
            type = format.mimeType,
            delayedFileDeletion = true,
            delayedPop = format == Format.PNG
        )
    )
}
