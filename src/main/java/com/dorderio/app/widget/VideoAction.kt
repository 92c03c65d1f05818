package com.dorderio.app.widget

import com.dorderio.app.fragments.library.BrandKitContext

/** The options for a video project, posted as "cmdExecuteAction" and carried out by the projects screen. */
enum class VideoAction {
    EDIT, VIEW, SHARE, SAVE, DUPLICATE, UPLOAD_TO_MY_ASSETS, UPLOAD_TO_WORKSPACE_ASSETS, UPLOAD_TO_YOUTUBE, TUNE, DELETE;

    /**
     * A screen that picks videos for a brand kit: [brandKitContext] is where picked videos go
     * (null to let the user choose), [selected] whether a video has been picked.
     */
    interface VideoActionHost {
        val brandKitContext: BrandKitContext?

        val selected: Boolean
            get() = false

        val isOnlineOptionsEnabled: Boolean
            get() = true
    }
}
