package com.dorderio.app.fragments

import com.dorderio.core.fragment.ScreenFragment

/**
 * Told by the fragment lifecycle listener when a screen is shown or hidden; a screen with animated
 * (video) previews starts them when shown and pauses them when hidden.
 */
object VideoOptionsSecondProvider {

    fun onScreenShown(screen: ScreenFragment) {
        (screen as? AnimatedPreview<*>)?.onScreenShown()
    }

    fun onScreenHidden(screen: ScreenFragment) {
        (screen as? AnimatedPreview<*>)?.onScreenHidden()
    }
}
