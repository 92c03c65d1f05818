package com.dorderio.app.activity.main

import com.google.android.material.appbar.AppBarLayout

/** Removes the shadow the app bar casts over the content below it. */
internal fun AppBarLayout.hideShadow() {
    stateListAnimator = null
    elevation = 0f
}
