/*
 * Opens the video editor when thumbnail generation succeeded; otherwise shows loading, then an
 * error.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media

fun handleVideoThumbResult(e: Throwable?, activity: DesignEditorActivity, media: Media, flow: MediaPickingFlow?) {
    if (e == null)
        // A null flow defaults to EDITOR_VIDEO.
        activity.openVideoEditor(media, flow ?: MediaPickingFlow.EDITOR_VIDEO)
    else {
        activity.showLoading()
        activity.showError()
    }
}
