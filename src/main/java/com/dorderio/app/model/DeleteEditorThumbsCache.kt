/*
 * Deletes the directory from EditorElement.getThumbsDirectory along with everything inside it.
 */
package com.dorderio.app.model

suspend fun deleteEditorThumbsCache() {
    EditorElement.getThumbsDirectory().deleteRecursively()
}
