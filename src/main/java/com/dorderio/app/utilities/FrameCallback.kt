package com.dorderio.app.utilities

interface FrameCallback {
    /** @param presentationTimeUs The presentation timestamp of the frame, in microseconds */
    fun onFrame(presentationTimeUs: Long, audio: Boolean)
}
