/*
 * Passes the extension to the callback, with this context as its receiver.
 */
package com.dorderio.core.util

import android.content.Context

private fun Context.fileFromExtensionFound(extension: String, onExtensionFound: (Context.(String) -> Unit)) {
    onExtensionFound(this, extension)
}
