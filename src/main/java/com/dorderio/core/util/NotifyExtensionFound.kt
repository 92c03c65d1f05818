/*
 * Suspending wrapper that passes the context and extension to onExtensionFound.
 */
package com.dorderio.core.util

import android.content.Context

suspend fun notifyExtensionFound(onExtensionFound: (Context, String?) -> Unit, context: Context, extension: String?) {
    onExtensionFound(context, extension)
}
