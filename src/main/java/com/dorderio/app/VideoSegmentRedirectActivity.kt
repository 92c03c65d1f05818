/*
 * Once storage access is granted, logs an event and fetches the video from the intent behind a
 * loading message, then passes its uri and original path to handleUri.
 */
package com.dorderio.app

import com.dorderio.app.utilities.Analytics
import com.dorderio.businesscards.R
import com.dorderio.core.util.VideoProvider

class VideoSegmentRedirectActivity : VideoProjectRedirectActivity() {
    private var segmentControlsShown = false
    private var trimmingAllowed = false

    override val permissionRationale get() =
        R.string.s_needs_access_to_your_gallery_for_you_to_use_your_videos

    override fun onStorageAccessGranted() {
        Analytics.logSimpleEvent("Open video")
        VideoProvider.fetchVideo(intent, this, R.string.loading, true) {
            // If the fetch yields no result, both values reach handleUri as null.
            handleUri(it?.uri, it?.originalPath)
        }
    }

    /**
     * Both overrides report private flags that start as false.
     */
    override val isVideoOnly get() = trimmingAllowed

    override val isSlideshow get() = segmentControlsShown
}
