/*
 * Suspending activity extension that passes the layer list straight to the callback.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

private suspend fun DesignEditorActivity.invokeLayersCallback(callback: (List<EditorElement>) -> Unit, layers: List<EditorElement>) {
    callback(layers)
}
