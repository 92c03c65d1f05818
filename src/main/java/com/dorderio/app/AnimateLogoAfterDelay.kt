/*
 * Slides appLogoLayout to zero vertical offset over 400 ms unless skipped, first waiting 500 ms
 * only when isSdkAboveR and isRecreated are both false.
 */
package com.dorderio.app

import android.view.animation.DecelerateInterpolator
import kotlinx.coroutines.delay

internal suspend fun LandingActivity.animateLogoAfterDelay() {
    if (!isSdkAboveR() && !isRecreated()) {
        delay(500L)
    }

    if (!skipEntryAnimation())
        appLogoLayout.animate()
            .setInterpolator(DecelerateInterpolator())
            .translationY(0f)
            .setDuration(400L)
}
