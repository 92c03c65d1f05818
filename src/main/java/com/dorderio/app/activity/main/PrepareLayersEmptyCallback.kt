/*
 * Fallback that gives the callback a new empty list when layer preparation fails.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

suspend infix fun DesignEditorActivity.prepareLayersEmpty(callback: (List<EditorElement>) -> Unit) =
    callback(ArrayList())
