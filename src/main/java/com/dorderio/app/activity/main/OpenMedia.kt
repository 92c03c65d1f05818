/*
 * Opens a media item from a screen fragment, using app-wide repositories.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Dorderio
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.openMedia
import com.dorderio.core.fragment.ScreenFragment

suspend fun ScreenFragment.runOpenMedia(media: Media) {
    // Always passes forceOpen as true.
    openMedia(Dorderio.designRepository, Dorderio.sizeRepository, media, forceOpen = true)
}
