/*
 * Completes a successful audio replacement, then always hands the updated part to the callback
 * with no error.
 */
package com.dorderio.app.model

internal fun VideoPart.replaceAudioSuccess(
    updatedPart: VideoPart,
    project: VideoProject,
    wasInvalid: Boolean,
    callback: (VideoPart?, Throwable?) -> Unit
) {
    // Invalid parts are re-added through a cmdAddVideoPart bus event carrying segment and
    // subtitles; valid ones update in place.
    if (wasInvalid) {
        val segment = updatedPart.segmentIndex(project)
        val subtitles = updatedPart.subtitles

        BusEvent(
            "cmdAddVideoPart",
            subtitles.toString(),
            segment,
            item = project,
            data = updatedPart
        ).send()
    } else {
        updatedPart.updateInProject(project, true)
    }

    callback(updatedPart, null)
}
