/*
 * Routes the outcome of link generation to a replace of the current part or an add to the project,
 * and reports a failed generation through the callback.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart

// Adds or replaces the video part once the link that was being generated is available
internal fun VideoParts.onPingGenerating(
    pinged: Boolean,
    callback: (VideoPart?, Throwable?) -> Unit,
    replace: Boolean,
    currentItem: VideoPart?,
    uri: String,
    image: Boolean,
    fromGif: Boolean,
    onHeavyProcessing: (okhttp3.Call) -> Unit
) {
    // With no activity the callback is never invoked.
    if (activity != null) {
        if (pinged)
            if (replace)
                // A null current item skips the replace without calling back; on add, a negative
                // addPosition passes unchanged while others are shifted by partIndexOffset.
                currentItem?.replaceVideoOrImage(
                    activity!!,
                    project,
                    uri,
                    image,
                    fromGif,
                    onHeavyProcessing,
                    callback
                )
            else
                project.addVideoOrImage(
                    activity!!,
                    uri,
                    image,
                    fromGif,
                    addPosition.let { if (it < 0) it else it + partIndexOffset },
                    onHeavyProcessing,
                    callback
                )
        else
            callback(null, Exception("Ping generating for video part failed"))
    }
}
