/*
 * Handles a finished share by calling showError on the context.
 */
package com.dorderio.app.utilities

import android.content.Context

fun shareToFinished(context: Context) {
    context.showError()
}
