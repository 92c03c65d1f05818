/*
 * Creates a blank project and hands it straight to the callback.
 */
package com.dorderio.app.model

import android.content.Context

suspend fun createBlankProjectAndNotify(context: Context, callback: (item: VideoProject) -> Unit) {
    callback(createBlankProject(context))
}
