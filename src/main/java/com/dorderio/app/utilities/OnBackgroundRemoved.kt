package com.dorderio.app.utilities

/** Records that the background of an image was removed and the result put on the canvas. */
fun onBackgroundRemoved() = Analytics.logSimpleEvent("Background removed")
