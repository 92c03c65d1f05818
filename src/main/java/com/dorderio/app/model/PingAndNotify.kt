/*
 * Flags the URL as being pinged and pings the project page, then posts a delayed event saying
 * whether the on-the-fly image became ready.
 */
package com.dorderio.app.model

import com.dorderio.core.util.verbose

suspend fun pingAndNotifyForProjectPage(url: String, project: Project, projectPage: ProjectPage, desiredSize: String, page: Int) {
    Project.pingStates[url] = true
    val result = project.pingProjectPage(projectPage, desiredSize, url, page, 1)

    // A null result means the ping was cancelled, so no event is posted. True and false post the
    // same event with flag set to match.
    when (result) {
        null -> verbose("PING CANCELLATION FINISHED $url")
        true -> {
            verbose("IMAGE IS NOW READY AFTER PING $url")
            Event("cmdOnTheFlyJpegIsNowThere", projectPage.projectId, flag = true, number = projectPage.pageId.toInt()).postDelayed()
        }
        false -> {
            verbose("PING FAILED FOR $url")
            Event("cmdOnTheFlyJpegIsNowThere", projectPage.projectId, flag = false, number = projectPage.pageId.toInt()).postDelayed()
        }
    }
}
