/*
 * Posts a delayed cmdAddVideoPart bus event for the part, then returns the part without error.
 */
package com.dorderio.app.model

import android.content.Context

fun notifyAudioAdded(project: VideoProject, part: VideoPart, callback: (part: VideoPart?, e: Throwable?) -> Unit, context: Context) {
    BusEvent("cmdAddVideoPart", null, 0, null, project, part).postDelayed()
    callback(part, null)
}
