/*
 * Passes the prior segments and the new one to updateSegments, then hands the segment to the
 * callback with no error.
 */
package com.dorderio.app.model

import android.content.Context

internal suspend fun Context.addSegmentAndNotify(
    project: VideoProject,
    originalSegments: List<VideoPart>,
    segment: VideoPart,
    callback: (VideoPart?, Throwable?) -> Unit
) {
    project.updateSegments(originalSegments, addedSegment = segment)
    callback(segment, null)
}
