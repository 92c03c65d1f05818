package com.dorderio.app.utilities

import com.dorderio.app.AppConfig
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Media

/**
 * Hands [video] to the YouTube publishing flow, the same way a saved video project is published.
 */
fun uploadVideoToYouTube(video: Media) {
    BusEvent(AppConfig.CMD_PUBLISH_TO_YOU_TUBE, media = video).post()
}
