package com.dorderio.app.fragments.library

import com.dorderio.core.util.hasActiveView

/** True while the holder's fragment has an active view and the holder is still bound at [index]. */
private fun BrandKitVideos.VideoViewHolder.isBoundAt(index: Int): Boolean {
    // Guards late callbacks: false after the fragment view is gone or the holder is rebound
    // elsewhere.
    return recycler?.fragment?.hasActiveView() == true && index == itemPosition
}
