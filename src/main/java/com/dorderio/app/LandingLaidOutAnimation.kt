package com.dorderio.app

import android.graphics.drawable.Animatable
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.core.base.fadeOut
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs once the landing view has been laid out.
 * After a short delay the splash cover fades out, the landing logo and panel are shown, and the
 * logo image view's drawable is started if it is an [android.graphics.drawable.Animatable].
 */
class LandingLaidOutAnimation(
    private val activity: LandingActivity,
    private val view: View
) {

    /**
     * The 100 ms delay runs before any view change, so the fade and the logo and panel start only
     * after it.
     */
    suspend fun run() {
        delay(100L)

        activity.splashView.fadeOut()

        // Logo and panel run in separate coroutines on the activity's lifecycle scope, so neither
        // waits for the other and both are cancelled with the activity.
        activity.lifecycleScope.launch {
            activity.showLandingLogo()
        }

        activity.lifecycleScope.launch {
            activity.showLandingPanel(view)
        }

        (activity.getLogoImageView()?.drawable as? Animatable)?.start()
    }
}
