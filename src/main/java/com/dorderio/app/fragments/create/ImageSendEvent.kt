/*
 * Image-sending events, where SendImages carries Int keys paired with Media that may be null.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.Media

sealed interface ImageSendEvent {
    data class SendImages(val data: List<Pair<Int, Media?>>) : ImageSendEvent
}
