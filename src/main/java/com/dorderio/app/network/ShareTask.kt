package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.core.util.getMimeType

internal suspend fun OnDownload.shareTask(context: Context, paths: MutableList<String>) {
    // The list is copied so later changes to paths don't alter the shared data; only PNG delays
    // the pop.
    RedirectTarget.ADD_TO_VIDEO.redirect(
        context,
        RedirectTarget.Params(
            data = paths.toList(),
            type = formatValue.getMimeType(),
            delayedFileDeletion = true,
            delayedPop = formatValue == Format.PNG
        )
    )
}
