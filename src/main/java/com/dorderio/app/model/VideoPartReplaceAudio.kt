package com.dorderio.app.model

import android.content.Context
import com.dorderio.core.util.uiThread
import okhttp3.Call

/**
 * Replaces the audio of this part with the one at [uri], keeping its volume and speed. A part that
 * is no longer in [project] gets the new audio as a part of its own.
 */
fun VideoPart.replaceAudio(
    context: Context,
    project: VideoProject,
    uri: String,
    onHeavyProcessing: ((Call) -> Unit)?,
    callback: (VideoPart?, Throwable?) -> Unit
) {
    val original = this

    project.createAudio(context, uri, onHeavyProcessing) { part, error ->
        uiThread {
            if (part == null) {
                if (error != null) original.replaceAudioFailure(callback, error) else callback(null, null)
                return@uiThread
            }

            part.volume = original.volume
            part.speed = original.speed

            val index = project.parts.indexOf(original)
            if (index > -1) project.parts[index] = part
            original.replaceAudioSuccess(part, project, index < 0, callback)
        }
    }
}
