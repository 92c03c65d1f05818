/*
 * Hosts the upgrade-business-as-member screen; finishing either ends at once or, when
 * shouldReturnToSettings() holds, opens settings with a callback that does the real finish.
 */
package com.dorderio.app.activity

import android.os.Bundle

import com.dorderio.app.Screen
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.app.utilities.shouldReturnToSettings
import com.dorderio.core.util.createIntent

class UpgradeBusinessAsMemberActivity : SkippableContainerActivity() {

    private fun onSettingsClosed() {
        // super.finish() avoids re-entering the override, which would open settings again.
        super.finish()
    }

    override fun finish() {
        if (shouldReturnToSettings()) {
            startActivityThen(createIntent(SettingsActivity::class.java)) { onSettingsClosed() }
        } else {
            super.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Skipped on recreation, so the screen is not shown twice.
        if (savedInstanceState == null)
            showScreen(Screen.UPGRADE_BUSINESS_AS_MEMBER)
    }

}
