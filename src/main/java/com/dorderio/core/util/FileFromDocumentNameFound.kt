/*
 * Passes the document name to the callback, with this context as its receiver.
 */
package com.dorderio.core.util

import android.content.Context

private fun Context.fileFromDocumentNameFound(documentName: String, onDocumentNameFound: (Context.(String) -> Unit)) {
    onDocumentNameFound(this, documentName)
}
