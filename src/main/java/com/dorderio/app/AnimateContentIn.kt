/*
 * Waits, then slides the view up into place from one height below, unless skipEntryAnimation is
 * true.
 */
package com.dorderio.app

import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlinx.coroutines.delay

internal suspend fun LandingActivity.animateContentIn(view: View) {
    // 700 ms when isSdkAboveR and isRecreated are both false, otherwise 200 ms.
    delay(if (!isSdkAboveR() && !isRecreated()) 700L else 200L)

    if (!skipEntryAnimation())
        view.run {
            // Start one full height below and slide up into place
            translationY = height.toFloat()
            animate()
                .setInterpolator(DecelerateInterpolator())
                .translationY(0f)
                .setDuration(500L)
        }
}
