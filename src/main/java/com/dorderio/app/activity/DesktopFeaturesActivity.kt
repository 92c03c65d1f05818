/*
 * Logs the desktop feature access with the caller's reason, or "unknown" when none is given, then
 * shows the desktop features screen; both happen only on first creation.
 */
package com.dorderio.app.activity

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.utilities.Analytics

class DesktopFeaturesActivity : SkippableContainerActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val screen = Screen.DESKTOP_FEATURES

        if (savedInstanceState == null) {
            Analytics.logEvent("Access desktop feature", mapOf("reason" to (intent.getStringExtra("argReason") ?: "unknown")))

            showScreen(screen)
        }
    }
}
