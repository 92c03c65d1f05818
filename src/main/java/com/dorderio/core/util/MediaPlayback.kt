package com.dorderio.core.util

import android.util.Log
import android.widget.VideoView
import java.util.concurrent.CancellationException

/*
 * Stopping the videos of [VideoView]s.
 */

fun VideoView.stopVideoPlayback() = stopPlayback()

/** Stops the video; a failure of the player is logged, not thrown. */
fun VideoView.stopPlaybackSafely() {
    try {
        stopPlayback()
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        writeLog(Log.WARN, null, t)
    }
}

/** Stops the video and lets its player go. */
fun stopAndRelease(video: VideoView) {
    video.stopPlayback()
    video.suspend()
}

/** Stops the video and lets its player go, back at its start; the view plays again once a video is set on it. */
fun VideoView.resetPlayback() {
    stopPlayback()
    seekTo(0)
}
