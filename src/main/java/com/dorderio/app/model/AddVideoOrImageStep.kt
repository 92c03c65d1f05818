/*
 * Finishes adding a video or image: a null segment is reported as a failure; otherwise the segment
 * is inserted into the project's parts, saved with history, and then passed on for notification.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.runWithContext

internal suspend fun addVideoOrImageStep(
    position: Int,
    project: VideoProject,
    originalSegments: List<VideoPart>,
    callback: (VideoPart?, Throwable?) -> Unit,
    weakThis: WeakRefHolder<Context>,
    segment: VideoPart?,
    e: Throwable?
) {
    if (segment == null) {
        weakThis.runWithContext { reportAddVideoOrImageFailure(callback, e) }
    } else {
        // An index equal to the size appends, so with 3 parts position 3 adds at the end, while -1
        // or 5 also falls back to appending.
        if (position >= 0 && project.parts.size >= position)
            project.parts.add(position, segment)
        else
            project.parts.add(segment)

        project.saveChanges(addToHistory = true)

        weakThis.runWithContext { addSegmentAndNotify(project, originalSegments, segment, callback) }
    }
}
