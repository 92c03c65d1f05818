package com.dorderio.app.jobs

import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.businesscards.R
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.isNightMode
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppThemeTest {
    @Test
    fun storedThemeAppliesWhenTheAppStarts() {
        // Dark is stored as the settings' theme list stores it ("2"); when the app starts again its screens are dark.
        val app = RuntimeEnvironment.getApplication()
        getDefault().edit().putString(app.getString(R.string.prefsKeyTheme), "2").commit()
        startAppServices()
        app.onCreate()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(settings.isNightMode)
    }
}
