/*
 * Turns the HTTP status of a ping on an existing link into a replace of the current part or an add
 * to the project, and reports any other status through the callback.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart
import java.net.HttpURLConnection

// Adds or replaces the video part once the ping for an existing link answered with HTTP 200
internal fun VideoParts.onPingResponse(
    connection: HttpURLConnection,
    pingCode: Int?,
    callback: (VideoPart?, Throwable?) -> Unit,
    replace: Boolean,
    currentItem: VideoPart?,
    uri: String,
    image: Boolean,
    fromGif: Boolean,
    onHeavyProcessing: (okhttp3.Call) -> Unit
): Boolean {
    if (activity != null) {
        // A null pingCode also fails, and the message then reads "failed with null".
        if (pingCode == 200) {
            if (replace)
                // For add, an addPosition of -1 stays -1, while 3 with a partIndexOffset of 2
                // becomes 5.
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
        } else
            callback(null, Exception("Ping existing for video part failed with $pingCode"))
    }
    // The result is false on every path, including when there is no activity.
    return false
}
