/*
 * Opens the YouTube video an element points to, in the YouTube app when it is installed and
 * otherwise as a browser watch URL.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementAction
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.getYouTubeId
import com.dorderio.core.util.openUrl

suspend fun DesignEditorActivity.openYouTubeElement(item: ElementAction) {
    // The element url is prefixed with a youtu.be host before the id is extracted.
    val youTubeId = getYouTubeId("www.youtu.be/${item.editorElement.url}")

    openUrl(
        "${if (App.YOUTUBE.isInstalled(this))
            "vnd.youtube:"
        else
            "https://www.youtube.com/watch?v="}$youTubeId"
    )
}
