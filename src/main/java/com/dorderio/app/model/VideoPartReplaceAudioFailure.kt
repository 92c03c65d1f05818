/*
 * Reports a failed audio replacement by passing only the throwable to the callback.
 */
package com.dorderio.app.model

internal fun VideoPart.replaceAudioFailure(
    callback: (VideoPart?, Throwable?) -> Unit,
    t: Throwable
) {
    callback(null, t)
}
