/*
 * Delivers the processed layers to the caller's callback through onMain, with the weak reference
 * holder as the receiver.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.onMain

suspend fun WeakRefHolder<DesignEditorActivity>.prepareLayersMain(
    callback: (List<EditorElement>) -> Unit,
    layers: List<EditorElement>
) {
    onMain(this) { callback(layers) }
}
